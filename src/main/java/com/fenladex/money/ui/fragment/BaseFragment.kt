/*
 * Fragment counterpart of the dialog base class. Subclasses call setViews once their views exist,
 * then toggle progress and content, and add Rx subscriptions to a bag created in onViewCreated and
 * unsubscribed in onDestroyView. Unlike the dialog base, it can be extended directly and its show
 * methods may be overridden.
 */
package com.fenladex.money.ui.fragment

import android.app.Fragment
import android.os.Bundle
import android.view.View
import com.fenladex.money.app.MoneyApp
import com.fenladex.money.data.DataManager
import com.fenladex.money.ui.activity.BaseActivity
import rx.subscriptions.CompositeSubscription

/**
 * Base class for fragments
 */
open class BaseFragment : Fragment() {

    private var progressBar: View? = null
    private var contentView: View? = null
    private var currentSubscriptions: CompositeSubscription? = null

    protected fun setViews(progressBar: View, contentView: View) {
        this.progressBar = progressBar
        this.contentView = contentView
    }

    fun showMessage(message: String?) {
        baseActivity.showMessage(message)
    }


    /**
     * Valid only while the view exists, since the non-null assertion throws otherwise.
     */
    val subscriptions: CompositeSubscription
        get() = currentSubscriptions!!

    /**
     * Throws if the fragment is detached or its host activity is not a BaseActivity.
     */
    val baseActivity: BaseActivity
        get() = activity as BaseActivity

    val dataManager: DataManager
        get() = MoneyApp.getInstance().database

    protected open fun showProgress() {
        progressBar!!.setVisibility(View.VISIBLE)
        contentView!!.setVisibility(View.GONE)
    }

    protected open fun showContent() {
        progressBar!!.setVisibility(View.GONE)
        contentView!!.setVisibility(View.VISIBLE)
    }

    override fun onDestroyView() {
        currentSubscriptions?.unsubscribe()
        currentSubscriptions = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        currentSubscriptions = CompositeSubscription()
    }
}
