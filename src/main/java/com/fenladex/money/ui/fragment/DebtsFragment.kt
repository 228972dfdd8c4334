/*
 * Lists debts in up to three sections (active lent, active borrowed, finished), each under a
 * header row, inside a RecyclerView. loadDebts subscribes to the debt repository. populateList
 * splits the result, flags overdue debts and refills the adapter's item list in place. Each
 * FlaggedValue code picks both the row layout and the bind method. Contact avatars load lazily
 * when rows bind, are cached by contact id and are recycled in onDestroyView. Returning from the
 * detail or edit screen with RESULT_OK triggers a reload.
 */
package com.fenladex.money.ui.fragment

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.support.v4.graphics.drawable.RoundedBitmapDrawable
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory
import android.support.v4.util.ArrayMap
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.fenladex.money.R
import com.fenladex.money.data.dao.Debt
import com.fenladex.money.ui.FlaggedValue
import com.fenladex.money.ui.LabelFormatter
import com.fenladex.money.ui.ObjectHolder
import com.fenladex.money.ui.RequestCodes
import com.fenladex.money.ui.activity.DebtActivity
import com.fenladex.money.ui.activity.EditDebtActivity
import rx.functions.Action1
import java.util.Date

class DebtsFragment:MainActivityFragment() {

    companion object {

        /**
         * These codes do two jobs: they are the type passed to EditDebtActivity, and they are the
         * FlaggedValue code in the list, where LEND_TYPE marks a debt row and BORROW_TYPE marks a
         * header row.
         */
        public val LEND_TYPE: Int = 0
        public val BORROW_TYPE: Int = 1

        fun createFragment(): DebtsFragment{
            return DebtsFragment()
        }
    }

    private var recyclerView: RecyclerView?=null
    /**
     * Maps a contact id to its avatar holder. A holder whose value is still null means the load
     * has not finished or has failed.
     */
    private val avatarCache: ArrayMap<Long, ObjectHolder> = ArrayMap<Long, ObjectHolder>()

    private fun openEditDebt(type: Int){
        EditDebtActivity.start(this, RequestCodes.EDIT_DEBT_REQUEST_CODE, type)
    }

    /**
     * The empty holder is cached before subscribing, so later binds for the same contact see a
     * holder and do not start a second load. After an error the holder stays empty, and no retry
     * happens while the cache lives.
     */
    private fun loadContactAvatar(contactId: Long){
        val holder: ObjectHolder = ObjectHolder()
        avatarCache.put(contactId, holder)

        val subscription: rx.Subscription = dataManager.contactsService.getContactPhoto(contactId).subscribe(object: Action1<Bitmap> {
            public override fun call(value: Bitmap) {
                holder.value = value
                // Redraws the whole list so that every row showing this contact rebinds and picks
                // up the bitmap.
                recyclerView!!.getAdapter()!!.notifyDataSetChanged()
            }

        }, object: Action1<Throwable> {
            public override fun call(throwable: Throwable) {
                showMessage(throwable.message)
            }

        })
        subscriptions.add(subscription)

    }

    private fun openDebtDetails(debt: Debt) {
        DebtActivity.actionStart(this, RequestCodes.DEBT_REQUEST_CODE, debt.id!!, debt.name)
    }

    /**
     * Each group keeps the order in which the repository returned its debts.
     */
    private fun populateList(debts: List<Debt>) {
        var finishedDebts: MutableList<Debt> = ArrayList<Debt>()
        var activeLendingDebts: MutableList<Debt> = ArrayList<Debt>()
        var activeBorrowingDebts: MutableList<Debt> = ArrayList<Debt>()

        var today: Date = Date()

        // positive amounts are lent, the others borrowed
        for (debt in debts) {
            if (debt.finished) {
                finishedDebts.add(debt!!)
                debt.isUrgent = false
            } else {
                // A debt is urgent only if it is unfinished, its amount is nonzero and its due
                // date has passed. For example, -50 due yesterday is urgent and goes to the
                // borrowing group. An unfinished amount of 0 is never urgent and also lands in the
                // borrowing group, since it is not > 0.
                debt.isUrgent = debt.amount!=0.0 && today.after(debt.till)
                if (debt.amount!! > 0) {
                    activeLendingDebts.add(debt)
                } else {
                    activeBorrowingDebts.add(debt)
                }
            }
        }

        // The adapter's own list is cleared and refilled, so the adapter must already be set
        // before this runs.
        var adapter: DebtListAdapter = recyclerView!!.getAdapter() as DebtListAdapter
        var items: MutableList<FlaggedValue> = adapter.items
        items.clear()

        // A group with no debts gets no header row at all.
        if (!activeLendingDebts.isEmpty()) {
            items.add(FlaggedValue(BORROW_TYPE, getString(R.string.lending_amount)))
            for (debt in activeLendingDebts) {
                items.add(FlaggedValue(LEND_TYPE, debt))
            }
        }

        if (!activeBorrowingDebts.isEmpty()) {
            items.add(FlaggedValue(BORROW_TYPE, getString(R.string.borrowing_amount)))
            for (debt in activeBorrowingDebts) {
                items.add(FlaggedValue(LEND_TYPE, debt))
            }
        }
        if (!finishedDebts.isEmpty()) {
            items.add(FlaggedValue(BORROW_TYPE, getString(R.string.finished_debts)))
            for (debt in finishedDebts) {
                items.add(FlaggedValue(LEND_TYPE, debt))
            }
        }
        adapter.notifyDataSetChanged()
    }

    private fun loadDebts() {
        // Both callbacks call showContent, so a failed load still leaves the progress view behind.
        showProgress()
        val subscription: rx.Subscription = dataManager.debtRepository.getDebts().subscribe(object : Action1<List<Debt>> {
            public override fun call(value: List<Debt>) {
                populateList(value)
                showContent()
            }
        }, object : Action1<Throwable> {
            public override fun call(throwable: Throwable) {
                showContent()
                showMessage(throwable.message)
            }
        })
        subscriptions.add(subscription)
    }

    override fun refresh(){
        loadDebts()
    }

    /**
     * Either request code reloads only on RESULT_OK; a cancelled screen leaves the list as it is.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        if (requestCode == RequestCodes.DEBT_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                loadDebts()
            }
        } else if (requestCode == RequestCodes.EDIT_DEBT_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                loadDebts()
            }
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_debts, container, false)
    }

    override fun onDestroyView() {
        // free the loaded contact avatars
        for ((key, value) in avatarCache.entries) {
            if (value.value!=null){
                value.getAs(android.graphics.Bitmap::class.java).recycle()
            }
        }
        avatarCache.clear()
        super.onDestroyView()
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val progress:View = view.findViewById(R.id.progress_bar)
        val content: View = view.findViewById(R.id.content)
        setViews(progress, content)

        view.findViewById<View>(R.id.borrow_btn).setOnClickListener {
            openEditDebt(BORROW_TYPE)
        }

        view.findViewById<View>(R.id.lend_btn).setOnClickListener {
            openEditDebt(LEND_TYPE)
        }

        // The adapter has to be attached before loadDebts, because populateList casts getAdapter()
        // to DebtListAdapter.
        recyclerView = view.findViewById(R.id.list) as RecyclerView
        recyclerView!!.setLayoutManager(LinearLayoutManager(activity))

        recyclerView!!.setAdapter(DebtListAdapter())

        loadDebts()
    }

    private inner class DebtViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){

        fun bindDebt(debt: Debt) {

            // Set on every bind, so a recycled row's listener is replaced with one for the current
            // debt.
            itemView.findViewById<View>(R.id.list_item).setOnClickListener{
                openDebtDetails(debt)
            }

            val name: TextView = itemView.findViewById(R.id.name) as TextView
            name.setText(debt.name)

            // Both colours are set explicitly because a recycled row keeps whatever colour its
            // last debt gave it.
            if (debt.isUrgent) {
                name.setTextColor(resources.getColor(R.color.toolbar_expense_color))
            } else {
                name.setTextColor(resources.getColor(android.R.color.black))
            }

            (itemView.findViewById(R.id.till_date) as TextView).setText(DateUtils.getRelativeTimeSpanString(debt.till.getTime()))

            val amountText:String = LabelFormatter.formatAmount(debt.amount, debt.currencyCode)

            (itemView.findViewById(R.id.amount) as TextView).setText(amountText)


            val icon: ImageView = itemView.findViewById(R.id.icon) as ImageView
            // The placeholder is set first so that a recycled row never shows another contact's
            // avatar while this one loads or is missing.
            icon.setImageResource(R.drawable.ic_contact)

            val contactId: Long? = debt.getContactId()

            if (debt.getContactId() !=null){
                val id: Long = contactId!!.toLong()
                val holder: ObjectHolder? = avatarCache.get(id)

                if (holder==null){
                    loadContactAvatar(id)
                } else if (holder.value!=null) {
                    val bitmap: android.graphics.Bitmap = holder.getAs(android.graphics.Bitmap::class.java)
                    // round avatar
                    var d: RoundedBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap)
                    // Half of the smaller side gives a circle for a square bitmap. For example,
                    // 96×96 gives a radius of 48.
                    d.setCornerRadius(java.lang.Math.min(d.getMinimumWidth(), d.getMinimumHeight()) / 2.0f)
                    icon.setImageDrawable(d)
                }

            }
        }

        fun bindHeader(groupName: String) {
            (itemView.findViewById(R.id.name) as TextView).setText(groupName)
        }
    }

    private inner class DebtListAdapter: RecyclerView.Adapter<DebtViewHolder>(){

        val items: ArrayList<FlaggedValue> = ArrayList<FlaggedValue>()

        public override fun getItemCount(): Int {
            return items.size
        }

        public override fun getItemViewType(position: Int): Int {
            // The row's view type is its FlaggedValue code, which onCreateViewHolder uses to
            // choose the layout.
            return items.get(position).code
        }

        /**
         * The value is cast by code: a debt for LEND_TYPE and a header string for BORROW_TYPE,
         * matching how populateList builds the items.
         */
        public override fun onBindViewHolder(holder: DebtViewHolder, position: Int) {
            var viewType: Int = getItemViewType(position)
            if (viewType == LEND_TYPE ) {
                holder.bindDebt(items.get(position).value as Debt)
            } else if (viewType == BORROW_TYPE) {
                holder.bindHeader(items.get(position).value as String)
            }
        }

        public override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DebtViewHolder {
            var layoutId:Int = 0
            if (viewType == LEND_TYPE) {
                layoutId = R.layout.fragment_debt_item
            } else if (viewType == BORROW_TYPE ) {
                layoutId = R.layout.fragment_debt_subhead
            }
            var itemView: View = LayoutInflater.from(getActivity()).inflate(layoutId, parent, false)
            return DebtViewHolder(itemView)
        }

    }


}
