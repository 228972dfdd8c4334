/*
 * Gives dialog subclasses a swap between a progress view and a content view, a subscription bag
 * tied to the view's lifetime, and access to the host BaseActivity and the application's database.
 * The bag exists only between onViewCreated and onDestroyView. The show methods need setViews
 * called first. Outside those windows the non-null assertions throw.
 */
package com.fenladex.money.ui.fragment

import android.app.DialogFragment
import android.os.Bundle
import android.view.View
import com.fenladex.money.app.MoneyApp
import com.fenladex.money.data.DataManager
import com.fenladex.money.ui.activity.BaseActivity
import rx.subscriptions.CompositeSubscription

/**
 * Base class for dialogs
 */
abstract class BaseDialogFragment : DialogFragment() {

    private var progressBar: View? = null
    private var contentView: View? = null
    private var currentSubscriptions: CompositeSubscription? = null

    protected fun setViews(progressBar: View, contentView: View) {
        this.progressBar = progressBar
        this.contentView = contentView
    }

    /**
     * Throws if read before onViewCreated or after onDestroyView, because the bag is null then.
     */
    val subscriptions: CompositeSubscription
        get() = currentSubscriptions!!

    fun showMessage(message: String?) {
        baseActivity.showMessage(message)
    }

    protected val baseActivity: BaseActivity
        get() = activity as BaseActivity

    val dataManager: DataManager
        get() = MoneyApp.getInstance().database

    protected fun showProgress() {
        progressBar!!.setVisibility(View.VISIBLE)
        contentView!!.setVisibility(View.GONE)
    }

    protected fun showProgressInvisible() {
        progressBar!!.setVisibility(View.VISIBLE)
        // INVISIBLE keeps the content's space in the layout, unlike GONE, so the dialog does not
        // shrink while it loads.
        contentView!!.setVisibility(View.INVISIBLE)
    }

    protected fun showContent() {
        progressBar!!.setVisibility(View.GONE)
        contentView!!.setVisibility(View.VISIBLE)
    }

    override fun onDestroyView() {
        currentSubscriptions?.unsubscribe()
        currentSubscriptions = null
        super.onDestroyView()
    }

    /**
     * Closes a dialog that the system re-created without the state its caller set. It is also
     * taken out of dialog mode, as dismiss drops the dialog that the restore would still fill.
     */
    protected fun closeRestored() {
        showsDialog = false
        dismiss()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A new bag is made for each view, because an unsubscribed CompositeSubscription at once
        // unsubscribes anything added to it later.
        currentSubscriptions = CompositeSubscription()
    }
}
