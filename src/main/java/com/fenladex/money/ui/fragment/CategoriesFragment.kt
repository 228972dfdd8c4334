/*
 * Shows the categories of one type, picked by a two-entry spinner (expense at position 0, income
 * at 1), each followed by its non-deleted subcategories. The list is split into categories with a
 * balance in the current period and those without, and it ends with a create button.
 * loadCategories zips the category list with the balance summary, then showCategories rebuilds the
 * adapter's item list. CategoryViewHolder reads the fragment's balances, currency and bitmapCache
 * while binding. Icons load lazily by name, and each arrival rebinds every row; onDestroyView
 * recycles the cached bitmaps and the placeholder. Screens opened from here trigger a reload when
 * they return RESULT_OK.
 */
package com.fenladex.money.ui.fragment

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.support.v4.util.ArrayMap
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import com.fenladex.money.R
import com.fenladex.money.app.MoneyApp
import com.fenladex.money.data.dao.Category
import com.fenladex.money.data.dao.Subcategory
import com.fenladex.money.data.model.BalanceSummary
import com.fenladex.money.data.repository.loadIcon
import com.fenladex.money.ui.StrikethroughTagHandler
import com.fenladex.money.ui.RequestCodes
import com.fenladex.money.ui.ObjectHolder
import com.fenladex.money.ui.LabelFormatter
import com.fenladex.money.ui.activity.BaseActivity
import com.fenladex.money.ui.activity.CategoriesReportActivity
import com.fenladex.money.ui.activity.CategoryActivity
import com.fenladex.money.ui.activity.EditCategoryActivity
import com.fenladex.money.ui.activity.SortingCategoriesActivity
import com.fenladex.money.ui.activity.SubcategoryActivity
import java.util.ArrayList
import rx.Observable
import rx.Subscription
import rx.functions.Func2

class CategoriesFragment : MainActivityFragment() {

    companion object {
        /**
         * View type codes stored in ListItemInfo.type and returned by getItemViewType;
         * onCreateViewHolder maps each code to its own layout, and any other code maps to layout
         * 0.
         */
        private val ITEM_TYPE = 0
        private val NEW_TYPE = 1
        private val SUBHEADER_TYPE = 2
        private val SUBCATEGORY_TYPE = 3

        fun newInstance(): CategoriesFragment {
            return CategoriesFragment()
        }
    }

    private var categoryTypeSpinner: Spinner? = null

    private var recyclerView: RecyclerView? = null

    /**
     * Null until the first load succeeds; while it is null, category and subcategory rows show the
     * progress view instead of an amount.
     */
    private var balances: BalanceSummary? = null

    /**
     * Main currency code read in onViewCreated and passed to LabelFormatter for every amount
     * shown.
     */
    private var currency: String? = null

    /**
     * Sent to getCategories on each load, and it decides which one of the show_deleted and
     * hide_deleted menu items is visible.
     */
    private var showDeleted: Boolean = false

    /**
     * Decoded lazily by getPlaceholderIcon and shared by every row whose icon is missing, pending
     * or failed.
     */
    private var placeholderIcon: Bitmap? = null

    /**
     * The latest category load, unsubscribed before the next one starts so an older result cannot
     * replace a newer one.
     */
    private var categoriesSubscription: Subscription? = null

    /**
     * Passed to Html.fromHtml to handle custom tags in the text built from
     * RequestCodes.deletedPattern().
     */
    private val deletedTagHandler: StrikethroughTagHandler = StrikethroughTagHandler()

    /**
     * Keyed by icon name. A holder with a null value means the load is still pending or has
     * failed, and in both cases the row draws the placeholder.
     */
    private val bitmapCache: ArrayMap<String, ObjectHolder> = ArrayMap();

    /**
     * One list row: type selects the layout and which field is set: title for subheaders, category
     * or subcategory for data rows, and none for the create button.
     */
    private class ListItemInfo {
        var type: Int = 0
        var title: String? = null
        var category: Category? = null
        var subcategory: Subcategory? = null

        companion object Factory {
            fun createNew(): ListItemInfo {
                val info = ListItemInfo()
                info.type = NEW_TYPE
                return info
            }

            fun ofCategory(category: Category): ListItemInfo {
                val info = ListItemInfo()
                info.type = ITEM_TYPE
                info.category = category
                return info
            }

            fun ofSubcategory(subcategory: Subcategory): ListItemInfo {
                val info = ListItemInfo()
                info.type = SUBCATEGORY_TYPE
                info.subcategory = subcategory
                return info
            }

            fun ofTitle(title: String): ListItemInfo {
                val info = ListItemInfo()
                info.type = SUBHEADER_TYPE
                info.title = title
                return info
            }
        }
    }

    private inner class CategoriesAdapter : RecyclerView.Adapter<CategoryViewHolder>() {

        /**
         * Filled in place by showCategories through getItems, so every change must be followed by
         * notifyDataSetChanged.
         */
        private val items: ArrayList<ListItemInfo> = ArrayList()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
            val layout = when(viewType) {
                ITEM_TYPE -> R.layout.fragment_categories_item
                NEW_TYPE -> R.layout.fragment_categories_new
                SUBHEADER_TYPE -> R.layout.fragment_categories_subheader
                SUBCATEGORY_TYPE -> R.layout.fragment_categories_subcategory
                else -> 0;
            }
            // Inflated against the parent but not attached, because RecyclerView attaches the
            // holder's view itself.
            val view = LayoutInflater.from(activity).inflate(layout, parent, false)
            return CategoryViewHolder(view)
        }

        /**
         * The create button row carries no data, so it is the only row not handed its
         * ListItemInfo.
         */
        override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
            val viewType = getItemViewType(position)
            if (viewType == ITEM_TYPE) {
                holder.bindCategory(items[position])
            } else if (viewType == NEW_TYPE) {
                holder.bindCreateButton()
            } else if (viewType == SUBHEADER_TYPE) {
                holder.bindSubheader(items[position])
            } else if (viewType == SUBCATEGORY_TYPE) {
                holder.bindSubcategory(items[position])
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }

        fun getItems() : ArrayList<ListItemInfo> {
            return items
        }

        override fun getItemViewType(position: Int): Int {
            return items[position].type
        }
    }

    /**
     * One holder class serves all four layouts. Each bind method looks up only the view ids of its
     * own layout, so it must only be called on a holder built for the matching view type.
     */
    private inner class CategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindCreateButton() {
            // A new listener is set on each bind and replaces the previous one.
            itemView.findViewById<View>(R.id.create_category_btn).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    openCreateCategory()
                }
            });
        }

        fun bindCategory(viewInfo: ListItemInfo) {
            // Rows of ITEM_TYPE are only built by ofCategory, so category is set here.
            val c = viewInfo.category!!

            val nameEl = itemView.findViewById(R.id.name) as TextView

            if (c.deleted) {
                // deleted categories are shown through an HTML pattern
                val text = RequestCodes.deletedPattern().format(c.name)
                nameEl.text = Html.fromHtml(text, null, deletedTagHandler);
            } else {
                nameEl.text = c.name
            }

            // The listener captures c, so a click opens the category most recently bound to this
            // recycled holder.
            itemView.findViewById<View>(R.id.list_item).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    openCategory(c)
                }
            });

            val icon = itemView.findViewById(R.id.category_icon) as ImageView;
            val iconName = c.icon
            if (iconName != null) {
                // Three cases: no holder yet starts a load and shows the placeholder; a holder
                // with a bitmap shows that bitmap; an empty holder, pending or failed, shows the
                // placeholder.
                var bitmapHolder = bitmapCache[iconName]
                if (bitmapHolder == null) {
                    // This bind shows the placeholder. The row is drawn properly on the rebind
                    // that follows a successful load.
                    loadBitmap(iconName)
                    val d = BitmapDrawable(resources, getPlaceholderIcon())
                    // Every icon, loaded or placeholder, is tinted gray with SRC_ATOP, which keeps
                    // the bitmap's alpha shape and replaces its colors.
                    d.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP)
                    icon.setImageDrawable(d)
                } else {
                    val bitmap = if (bitmapHolder.getValue() != null) bitmapHolder.getAs(Bitmap::class.java) else getPlaceholderIcon()
                    //fill with gray color
                    val d = BitmapDrawable(resources, bitmap)
                    d.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP)
                    icon.setImageDrawable(d)
                }
            } else {
                val d = BitmapDrawable(resources, getPlaceholderIcon())
                d.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP)
                icon.setImageDrawable(d)
            }

            val balanceView = itemView.findViewById(R.id.balance) as TextView
            val progressView = itemView.findViewById<View>(R.id.balance_progress)
            // Balances are null only before the first load completes. After that, a category
            // without an amount shows "-".
            if (balances == null) {
                progressView.visibility = View.VISIBLE
                balanceView.visibility = View.GONE
            } else {
                progressView.visibility = View.GONE
                balanceView.visibility = View.VISIBLE
                // showCategories used this same lookup to choose the section, so rows in the
                // active section find a value here and rows in the inactive section show the dash.
                val v = balances!!.categoryAmounts().get(c.id)
                if (v != null) {
                    balanceView.text = LabelFormatter.formatAmount(v, currency)
                } else {
                    balanceView.text = "-"
                }
            }
        }

        /**
         * Same balance display as bindCategory but keyed into subcategoryAmounts; subcategory rows
         * have no icon and no deleted styling.
         */
        fun bindSubcategory(viewInfo: ListItemInfo) {
            val c = viewInfo.subcategory!!

            val nameEl = itemView.findViewById(R.id.name) as TextView
            nameEl.text = c.name

            itemView.findViewById<View>(R.id.list_item).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    openSubcategory(c)
                }
            });

            val balanceView = itemView.findViewById(R.id.balance) as TextView
            val progressView = itemView.findViewById<View>(R.id.balance_progress)
            if (balances == null) {
                progressView.visibility = View.VISIBLE
                balanceView.visibility = View.GONE
            } else {
                progressView.visibility = View.GONE
                balanceView.visibility = View.VISIBLE
                // Looked up apart from the parent's section, so a subcategory listed under an
                // active category can still show "-".
                val v = balances!!.subcategoryAmounts().get(c.id)
                if (v != null) {
                    balanceView.text = LabelFormatter.formatAmount(v, currency)
                } else {
                    balanceView.text = "-"
                }
            }
        }

        fun bindSubheader(categoryViewInfo: ListItemInfo) {
            val nameEl = itemView.findViewById(R.id.name) as TextView
            nameEl.text = categoryViewInfo.title
        }
    }

    /**
     * Every category opening uses categoryRequestCode, so onActivityResult reloads the list when
     * CategoryActivity returns RESULT_OK.
     */
    private fun startCategoryActivity(id: Long, name: String, type: Int) {
        CategoryActivity.start(this, RequestCodes.categoryRequestCode(), id, name, type);
    }

    private fun openCategory(category: Category) {
        startCategoryActivity(category.id!!, category.name, category.type);
    }

    private fun openSubcategory(subcategory: Subcategory) {
        // Passes the parent category id and the parent's type along with the subcategory's own id
        // and name.
        SubcategoryActivity.start(this, RequestCodes.subcategoryRequestCode(),
                subcategory.categoryId, subcategory.id!!, subcategory.name, subcategory.category.type);
    }

    /**
     * Appends without clearing: each category is followed directly by its non-deleted
     * subcategories, in list order. Example: category A with subcategories a1, a2 (deleted) and a3
     * adds the rows A, a1, a3.
     */
    private fun fillAdapter(list: List<Category>, adapter: CategoriesAdapter) {
        for (item in list) {
            adapter.getItems().add(ListItemInfo.ofCategory(item))
            val v = item.subcategories.filter({!it.deleted})
            for (sub in v) {
                adapter.getItems().add(ListItemInfo.ofSubcategory(sub))
            }
        }
    }

    /**
     * Splits categories by whether the summary has an amount for their id, keeping input order
     * within each group. Example: Food (amount), Rent (none), Travel (amount) gives the active
     * header, Food, Travel, the inactive header, Rent, then the create button, with subcategories
     * after each category.
     */
    private fun showCategories(list: List<Category>, balances: BalanceSummary) {
        this.balances = balances

        val categoriesWithBalance: ArrayList<Category> = ArrayList();
        val categoriesWithoutBalance: ArrayList<Category> = ArrayList();
        for (category in list) {
            if (this.balances!!.categoryAmounts().get(category.id) != null) {
                categoriesWithBalance.add(category)
            } else {
                categoriesWithoutBalance.add(category)
            }
        }

        val adapter = recyclerView!!.adapter as CategoriesAdapter
        adapter.getItems().clear()
        // A header is added only for a non-empty section; fillAdapter adds nothing for an empty
        // list.
        if (!categoriesWithBalance.isEmpty()) {
            val period = MoneyApp.getInstance().dataSession.currentRange()
            // The range's start and end go in as epoch milliseconds, and FORMAT_SHOW_DATE shows
            // the dates without times.
            val title = getString(R.string.active_items, DateUtils.formatDateRange(activity, period.first.time, period.second.time, DateUtils.FORMAT_SHOW_DATE))
            adapter.getItems().add(ListItemInfo.ofTitle(title))
        }
        fillAdapter(categoriesWithBalance, adapter)

        if (!categoriesWithoutBalance.isEmpty()) {
            val title = getString(R.string.inactive)
            adapter.getItems().add(ListItemInfo.ofTitle(title))
        }
        fillAdapter(categoriesWithoutBalance, adapter)

        // The create button always ends the list, even when there are no categories.
        adapter.getItems().add(ListItemInfo.createNew());
        // The whole list was replaced, so every row is rebound.
        adapter.notifyDataSetChanged()
    }

    private fun loadBitmap(iconName: String) {
        val bitmapHolder = ObjectHolder();
        // The empty holder goes into the cache before the load starts, so later binds of the same
        // icon find it and do not start a second load. Until the bitmap arrives the row shows the
        // placeholder. On error the holder stays empty, so that row keeps the placeholder and the
        // load is never retried.
        bitmapCache.put(iconName, bitmapHolder);

        // On success every row is rebound, so each row sharing this icon picks up the bitmap from
        // its holder.
        val sub = dataManager.loadIcon(iconName).subscribe({ bitmap ->
            bitmapHolder.setValue(bitmap);
            // The refresh covers all rows, because the adapter has no index from icon name to row
            // position.
            val adapter = this.recyclerView?.adapter
            adapter?.notifyDataSetChanged()
        }, {error -> showMessage(error.message)});
        // Icon loads join the fragment's subscriptions but not categoriesSubscription, so a new
        // category load does not cancel them.
        subscriptions.add(sub)
    }

    // combines the categories with their balances
    private object CategoriesZipper: Func2<List<Category>, BalanceSummary, Pair<List<Category>, BalanceSummary>> {
        /**
         * zip emits only once both sources have emitted, so showCategories always gets a list
         * together with its summary.
         */
        override fun call(t1: List<Category>, t2: BalanceSummary): Pair<List<Category>, BalanceSummary> {
            return Pair(t1, t2)
        }
    }

    private fun loadCategories() {
        // Position 0 maps to type 0 and any other position to 1; openSorting and
        // openCreateCategory use the same mapping.
        val type = if (categoryTypeSpinner!!.selectedItemPosition == 0) 0 else 1;
        categoriesSubscription?.unsubscribe()
        showProgress()
        // If either source fails, the error handler runs instead. It also calls showContent, so
        // the progress view is not left showing.
        val sub = Observable.zip(dataManager.categoryRepository.getCategories(type, showDeleted),
                dataManager.categoryRepository.getCategoriesSummary(),
                CategoriesZipper).subscribe({ data ->
                    showContent()
                    showCategories(data.first, data.second)
                }, {e: Throwable ->
                    showContent()
                    showMessage(e.message)
                });
        subscriptions.add(sub)
        // Kept so the next loadCategories call can unsubscribe it before starting another load.
        categoriesSubscription = sub
    }

    /**
     * Decoded once and reused until onDestroyView recycles it and sets it to null. The next call
     * after that decodes it again.
     */
    private fun getPlaceholderIcon(): Bitmap? {
        if (placeholderIcon == null) {
            placeholderIcon = BitmapFactory.decodeResource(resources, R.drawable.ic_mock_category);
        }
        return placeholderIcon
    }

    /**
     * Reloads with the current spinner type and showDeleted flag.
     */
    override fun refresh() {
        loadCategories()
    }

    /**
     * Each known request code reloads the list on RESULT_OK; other result codes and unknown
     * request codes do nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (requestCode == RequestCodes.editCategoryRequestCode()) {
            if (resultCode == Activity.RESULT_OK) {
                loadCategories()
            }
        } else if (requestCode == RequestCodes.categoryRequestCode()) {
            if (resultCode == Activity.RESULT_OK) {
                loadCategories()
            }
        } else if (requestCode == RequestCodes.categoriesReportRequestCode()) {
            if (resultCode == Activity.RESULT_OK) {
                loadCategories()
            }
        } else if (requestCode == RequestCodes.subcategoryRequestCode()) {
            if (resultCode == Activity.RESULT_OK) {
                loadCategories()
            }
        } else if (requestCode == RequestCodes.sortingRequestCode()) {
            if (resultCode == Activity.RESULT_OK) {
                loadCategories()
            }
        } else if (requestCode == RequestCodes.newCategoryRequestCode()) {
            if (resultCode == Activity.RESULT_OK) {
                loadCategories()

                // After a new category is saved, it opens at once with the id, name and type
                // returned in the result. The id and type default to 0 when those extras are
                // absent.
                val id = intent!!.getLongExtra(RequestCodes.EXTRA_CATEGORY_ID, 0)
                val name = intent.getStringExtra(RequestCodes.nameExtra())
                val type = intent.getIntExtra(RequestCodes.EXTRA_TYPE, 0)
                startCategoryActivity(id, name, type)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_categories, menu);
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.fragment_categories, container, false)

        return v;
    }

    override fun onDestroyView() {
        // Recycles loaded icons before the view goes away; holders with no bitmap are skipped.
        // Clearing the cache makes a new view load every icon again.
        bitmapCache.values.forEach {
            if (it.getValue() != null) {
                val bitmap = it.getAs(Bitmap::class.java)
                if (!bitmap.isRecycled) {
                    bitmap.recycle()
                }

            }
        };
        bitmapCache.clear()
        if (placeholderIcon != null) {
            if (!placeholderIcon!!.isRecycled) {
                placeholderIcon!!.recycle()
            }
        }
        placeholderIcon = null
        super.onDestroyView()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            R.id.report -> {
                openReport()
            }
            R.id.show_deleted -> {
                showDeletedCategories()
            }
            R.id.hide_deleted -> {
                hideDeleted()
            }
            R.id.create -> {
                openCreateCategory()
            }
            R.id.show_sorting -> {
                openSorting()
            }
            else -> {
                return super.onOptionsItemSelected(item);
            }

        }
        return true;
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // Only one of the pair is visible at a time, so the menu offers the opposite of the
        // current state.
        menu.findItem(R.id.show_deleted).isVisible = !showDeleted;
        menu.findItem(R.id.hide_deleted).isVisible = showDeleted;
        super.onPrepareOptionsMenu(menu)
    }

    /**
     * loadCategories reads categoryTypeSpinner and needs recyclerView with its adapter, so it runs
     * only after both are set up.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setHasOptionsMenu(true)

        currency = MoneyApp.getInstance().appPreferences.mainCurrencyCode;

        // The array order sets the spinner positions: expense at 0 and income at 1, which
        // loadCategories turns into types 0 and 1.
        var typeNames = arrayOf(getString(R.string.expense_label), getString(R.string.income_label))

        setViews(view.findViewById(R.id.progress_bar), view.findViewById(R.id.content))

        categoryTypeSpinner = view.findViewById(R.id.categories_type) as Spinner
        val adapter = ArrayAdapter<String>(activity, R.layout.fragment_categories_item_type, android.R.id.text1, typeNames);
        adapter.setDropDownViewResource(android.R.layout.simple_list_item_1)
        categoryTypeSpinner!!.adapter = adapter
        categoryTypeSpinner!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>) {
            }

            // Any change of selection reloads the list for the newly chosen type.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                loadCategories()
            }

        }

        recyclerView = view.findViewById(R.id.list) as RecyclerView
        recyclerView!!.layoutManager = LinearLayoutManager(activity);
        recyclerView!!.adapter = CategoriesAdapter();

        loadCategories();
    }

    private fun openSorting() {
        val position = categoryTypeSpinner!!.selectedItemPosition
        val type = if (position == 0) 0 else 1
        SortingCategoriesActivity.start(this, type, RequestCodes.sortingRequestCode())
    }

    /**
     * Clears the flag, reloads, and invalidates the menu so onPrepareOptionsMenu swaps the visible
     * item; showDeletedCategories does the reverse.
     */
    private fun hideDeleted() {
        Toast.makeText(activity, R.string.deleted_categories_was_hidden, Toast.LENGTH_SHORT).show()
        showDeleted = false;
        loadCategories();
        (activity as BaseActivity).supportActionBar?.invalidateOptionsMenu()
    }

    private fun showDeletedCategories() {
        Toast.makeText(activity, R.string.deleted_categories_was_shown, Toast.LENGTH_SHORT).show()
        showDeleted = true;
        loadCategories();
        (activity as BaseActivity).supportActionBar?.invalidateOptionsMenu()
    }

    private fun openReport() {
        CategoriesReportActivity.start(this, RequestCodes.categoriesReportRequestCode())
    }

    /**
     * Position 1 creates a type 1 category and every other position a type 0 one, matching
     * loadCategories.
     */
    private fun openCreateCategory() {
        val type = categoryTypeSpinner!!.selectedItemPosition;
        EditCategoryActivity.startWithTypeFromFragment(this, RequestCodes.newCategoryRequestCode(), if (type == 1) 1 else 0);

    }


}
