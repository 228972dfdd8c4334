/*
 * Screen for creating, editing, copying and deleting a budget plan, which has a name, a positive
 * limit, a type, a date range and at least one linked category, subcategory or tag. onCreate reads
 * the plan id and copy flag from the intent, wires the views, fills in the default period and, for
 * an existing id, loads the plan through populate. The picker dialog, the calculator result and
 * the date pickers each write into the shared fields: the three name-sorted sets, amount and the
 * two calendars. save validates those fields and sends them to the repository builder, either as a
 * new plan or as an update of planId. Every success path sets a result and finishes the activity.
 */
package com.fenladex.money.ui.activity

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.Fragment
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.format.DateFormat
import android.util.Pair
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import com.fenladex.money.R
import com.fenladex.money.app.MoneyApp
import com.fenladex.money.data.dao.BudgetPlan
import com.fenladex.money.data.dao.Category
import com.fenladex.money.data.dao.Subcategory
import com.fenladex.money.data.dao.Tag
import com.fenladex.money.ui.LabelFormatter
import com.fenladex.money.ui.RequestCodes
import com.fenladex.money.ui.fragment.SelectPlanDependenciesFragment

import java.util.Calendar
import java.util.TreeSet

class EditBudgetPlanActivity : ProgressActivity("EditBudgetPlanActivity") {

    /**
     * A negative value means no stored plan is being edited, so save creates one. populate resets
     * it to -1 in copy mode.
     */
    private var planId: Long = -1L
    /**
     * When true, the loaded plan is treated as a template. Its id is dropped and its dates are not
     * copied, so saving creates a new plan.
     */
    private var returnsResult = false

    private lateinit var nameView: TextView
    private lateinit var nameErrorView: TextView
    private lateinit var typeSpinner: Spinner
    private lateinit var dependenciesContainer: LinearLayout
    private lateinit var dependenciesErrorView: TextView
    private lateinit var fromDateContainer: View
    private lateinit var fromDateView: TextView
    private lateinit var toDateContainer: View
    private lateinit var toDateView: TextView
    private lateinit var amountView: TextView
    private lateinit var amountErrorView: TextView

    /**
     * Start of the plan's range. pickFromDate moves it to midnight of the picked day.
     */
    private val fromCalendar = Calendar.getInstance()
    /**
     * End of the plan's range. pickToDate moves it to the last millisecond of the picked day, so
     * that day is included.
     */
    private val toCalendar = Calendar.getInstance()
    private lateinit var currencyCode: String

    /**
     * The limit is always stored non-negative, because onActivityResult takes the absolute value.
     * validate rejects zero.
     */
    private var amount: Double = 0.0

    /**
     * The sets are ordered and deduplicated by name only. Two different categories that share a
     * name count as one, and the second is never added.
     */
    private val selectedCategories = TreeSet<Category>(CategoryComparator)
    private val selectedSubcategories = TreeSet<Subcategory>(SubcategoryComparator)
    private val selectedTags = TreeSet<Tag>(TagComparator)

    /**
     * The spinner position is also the stored plan type. Position 0 lets the user pick dates.
     * Position 1 hides the date pickers and resets both calendars to the app's current range,
     * replacing any dates already shown.
     */
    private fun updateDatesVisibility() {
        val selectedItemPosition = typeSpinner.selectedItemPosition
        if (selectedItemPosition == 0) {
            fromDateContainer.visibility = View.VISIBLE
            toDateContainer.visibility = View.VISIBLE
        } else if (selectedItemPosition == 1) {
            fromDateContainer.visibility = View.GONE
            toDateContainer.visibility = View.GONE
            loadDefaultPeriod()
        }
    }

    /**
     * Progress stays up until the repository reports a plan or an error. Both paths restore the
     * content before acting.
     */
    private fun loadPlan() {
        showProgress()
        val sub = dataProvider.budgetPlanRepository
                .getBudgetPlan(planId)
                .subscribe({ plan ->
                    showContent()
                    populate(plan)
                }, { err ->
                    showContent()
                    showError(err.message)
                })
        subscriptions.add(sub)
    }

    /**
     * Each item is a pair of a type title and its description. The closed spinner shows only the
     * title, and the open list also shows the description.
     */
    private class BudgetTypeAdapter(context: Context) : ArrayAdapter<Pair<String, String>>(context, 0) {

        /**
         * Reuses convertView when the list offers one and inflates layoutId otherwise. Both
         * layouts must contain a TextView with id name.
         */
        private fun bindItem(position: Int, convertView: View?, parent: ViewGroup, layoutId: Int): View {
            val view = (convertView ?: View.inflate(parent.context, layoutId, null))
            val item = getItem(position)

            val nameView = view.findViewById(R.id.name) as TextView
            nameView.text = item!!.first

            return view
        }

        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view = bindItem(position, convertView, parent, R.layout.activity_edit_budget_plan_type_item_dp)
            val item = getItem(position)

            val descriptionView = view.findViewById(R.id.description) as TextView
            descriptionView.text = item!!.second

            return view
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            return bindItem(position, convertView, parent, R.layout.activity_edit_budget_plan_type_item)
        }

    }

    /**
     * Both extras are optional. Without them, planId stays -1 and returnsResult stays false, which
     * opens the screen for a new plan.
     */
    private fun readExtras() {
        val extras = intent.extras
        if (extras != null) {
            if (extras.containsKey(RequestCodes.extraPlanId)) {
                planId = extras.getLong(RequestCodes.extraPlanId)
            }
            if (extras.containsKey(RequestCodes.extraReturnsResult)) {
                returnsResult = extras.getBoolean(RequestCodes.extraReturnsResult)
            }
        }
    }

    /**
     * Errors from the last attempt are cleared first, so only the first problem found by this
     * attempt is shown.
     */
    private fun save() {
        hideErrors()
        if (validate()) {
            if (planId < 0) {
                createPlan()
            } else {
                updatePlan()
            }
        }
    }

    /**
     * Sends every edited field together with planId to the builder. Reference kind 0 is a
     * category, 1 a subcategory and 2 a tag. These are the same codes that populate reads back
     * from refType and that LabelFormatter.formatLabel receives.
     */
    private fun updatePlan() {
        showProgress()

        val builder = dataProvider.budgetPlanRepository.createBuilder()
                .withPlanId(planId)
                .withName(nameView.text.toString())
                .withLimit(amount)
                .withStartDate(fromCalendar.time)
                .withEndDate(toCalendar.time)
                .withType(typeSpinner.selectedItemPosition)

        for (cat in selectedCategories) {
            builder.addReference(0, cat.id.toString())
        }

        for (subCat in selectedSubcategories) {
            builder.addReference(1, subCat.id.toString())
        }

        for (tag in selectedTags) {
            builder.addReference(2, tag.id.toString())
        }

        val sub = builder.observeRecent()
                .subscribe({ plan ->
                    showContent()
                    onPlanUpdated(plan)
                }, { err ->
                    showContent()
                    showError(err.message)
                })

        subscriptions.add(sub)
    }

    /**
     * Matches updatePlan except that no plan id is set. It also finishes through onPlanSaved,
     * which does not return the plan name.
     */
    private fun createPlan() {
        showProgress()

        val builder = dataProvider.budgetPlanRepository.createBuilder()
        builder.withName(nameView.text.toString())
                .withLimit(amount)
                .withStartDate(fromCalendar.time)
                .withEndDate(toCalendar.time)
                .withType(typeSpinner.selectedItemPosition)

        for (cat in selectedCategories) {
            builder.addReference(0, cat.id.toString())
        }

        for (subCat in selectedSubcategories) {
            builder.addReference(1, subCat.id.toString())
        }

        for (tag in selectedTags) {
            builder.addReference(2, tag.id.toString())
        }

        val sub = builder.observe()
                .subscribe({ budgetPlan ->
                    showContent()
                    onPlanSaved()
                }, { err ->
                    showContent()
                    showError(err.message)
                })

        subscriptions.add(sub)
    }

    /**
     * In copy mode the result carries extraReturnsResult set to true. Otherwise it is a plain
     * RESULT_OK with no data.
     */
    private fun onPlanSaved() {
        Toast.makeText(this, R.string.budget_plan_was_saved, Toast.LENGTH_SHORT).show()
        showContent()

        if (returnsResult) {
            val data = Intent()
            data.putExtra(RequestCodes.extraReturnsResult, true)
            setResult(Activity.RESULT_OK, data)
        } else {
            setResult(Activity.RESULT_OK)
        }
        finish()
    }

    private fun hideErrors() {
        dependenciesErrorView.visibility = View.GONE
        nameErrorView.visibility = View.GONE
        amountErrorView.visibility = View.GONE
    }

    /**
     * The checks run in a fixed order: dependencies, then amount, then name. Only the first
     * failure shows an error. For example, with no dependencies and amount 0, only the dependency
     * error appears.
     */
    private fun validate(): Boolean {
        if (!hasDependencies()) {
            dependenciesErrorView.setText(R.string.at_least_one_dependency_is_required)
            dependenciesErrorView.visibility = View.VISIBLE
        } else if (amount <= 0) {
            amountErrorView.setText(R.string.amount_must_be_more_than_zero)
            amountErrorView.visibility = View.VISIBLE
        } else if (nameView.text.isNullOrBlank()) {
            nameErrorView.setText(R.string.plan_name_is_required)
            nameErrorView.visibility = View.VISIBLE
        } else {
            return true
        }
        return false
    }

    private fun hasDependencies(): Boolean {
        return selectedCategories.isNotEmpty() ||
                selectedSubcategories.isNotEmpty() ||
                selectedTags.isNotEmpty()
    }

    /**
     * The current amount is passed to the calculator as its starting value. The answer comes back
     * in onActivityResult under requestCodeCalculator.
     */
    private fun openCalculator() {
        CalculatorActivity.start(this, RequestCodes.requestCodeCalculator, amount)
    }

    /**
     * A missing amount extra reads as 0.0, which validate later rejects. A negative result such as
     * -250 is stored as 250. Cancelled results leave the amount unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == RequestCodes.requestCodeCalculator) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                amount = Math.abs(data.getDoubleExtra(RequestCodes.amountKey(), 0.0));
                updateAmountText();
                hideErrors();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private fun updateAmountText() {
        amountView.text = LabelFormatter.formatAmount(amount, currencyCode)
    }

    /**
     * The dialog opens on the current end date. Only the end-of-day time fields are forced, so a
     * picked 5th ends at 23:59:59.999 on the 5th.
     */
    private fun pickToDate() {
        DatePickerDialog(this, DatePickerDialog.OnDateSetListener { datePicker, year, month, day ->
            toCalendar.set(year, month, day)
            toCalendar.set(Calendar.HOUR_OF_DAY, 23)
            toCalendar.set(Calendar.MINUTE, 59)
            toCalendar.set(Calendar.SECOND, 59)
            toCalendar.set(Calendar.MILLISECOND, 999)
            updateToDateText()
        }, toCalendar.get(Calendar.YEAR), toCalendar.get(Calendar.MONTH), toCalendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    private fun updateToDateText() {
        val df = DateFormat.getDateFormat(this)
        toDateView.text = df.format(toCalendar.time)
    }

    /**
     * Sets the hour to 0 and clears the smaller time fields, so the range starts at the beginning
     * of the picked day.
     */
    private fun pickFromDate() {
        DatePickerDialog(this, DatePickerDialog.OnDateSetListener { datePicker, year, month, day ->
            fromCalendar.set(year, month, day)
            fromCalendar.set(Calendar.HOUR_OF_DAY, 0)
            fromCalendar.clear(Calendar.MINUTE)
            fromCalendar.clear(Calendar.SECOND)
            fromCalendar.clear(Calendar.MILLISECOND)
            updateFromDateText()
        }, fromCalendar.get(Calendar.YEAR), fromCalendar.get(Calendar.MONTH), fromCalendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    private fun updateFromDateText() {
        val df = DateFormat.getDateFormat(this)
        fromDateView.text = df.format(fromCalendar.time)
    }

    /**
     * The listener skips any item already in its set, judged by name. This stops a second row from
     * appearing for the same dependency.
     */
    private fun pickDependency() {
        SelectPlanDependenciesFragment.newInstance(object : SelectPlanDependenciesFragment.PlanDependenciesListener {
            override fun onCategorySelected(category: Category) {
                if (!selectedCategories.contains(category)) {
                    addCategory(category)
                }
            }

            override fun onSubcategorySelected(subCategory: Subcategory) {
                if (!selectedSubcategories.contains(subCategory)) {
                    addSubcategory(subCategory)
                }
            }

            override fun onTagSelected(tag: Tag) {
                if (!selectedTags.contains(tag)) {
                    addTag(tag)
                }
            }
        }).show(fragmentManager, "dialog")
    }

    /**
     * Must run before the new item is added to its set. While all three sets are still empty, the
     * container holds only the no-data placeholder, and this call removes it.
     */
    private fun clearDependencyViewsIfEmpty() {
        if (!hasDependencies()) {
            // remove no data view
            dependenciesContainer.removeAllViews()
        }
    }

    /**
     * Callers remove the item from its set before calling, so hasDependencies already reflects the
     * removal. When it was the last one, the placeholder is shown again.
     */
    private fun removeDependencyView(view: View) {
        dependenciesContainer.removeView(view)
        if (!hasDependencies()) {
            // add no data view
            dependenciesContainer.addView(View.inflate(this, R.layout.view_no_data, null))
        }
    }

    /**
     * Outside copy mode the stored dates replace the default period set in onCreate. In copy mode
     * the dates stay at that default period.
     */
    private fun populate(plan: BudgetPlan) {
        if (returnsResult) {
            // if we clone the plan, we are creating it
            planId = -1L
        } else {
            fromCalendar.time = plan.start
            updateFromDateText()

            toCalendar.time = plan.finish
            updateToDateText()
        }

        nameView.text = plan.name
        amount = plan.limit
        updateAmountText()

        // If the spinner reports position 1, updateDatesVisibility resets the calendars to the
        // default period and overwrites the dates set above.
        typeSpinner.setSelection(plan.type)

        // Each reference is looked up in dependencyObjects and cast by its refType: 0 as Category,
        // 1 as Subcategory, 2 as Tag. Other refType values are skipped.
        for (ref in plan.dependencies) {
            val dependency = plan.dependencyObjects[ref]
            if (ref.refType == 0) {
                addCategory(dependency as Category)
            } else if (ref.refType == 1) {
                addSubcategory(dependency as Subcategory)
            } else if (ref.refType == 2) {
                addTag(dependency as Tag)
            }
        }
    }

    /**
     * Adds the tag to the set and a removable row to the container. If the name field is blank,
     * the tag's name becomes the plan name. Tapping the row removes both the tag and the row.
     */
    private fun addTag(tag: Tag) {
        clearDependencyViewsIfEmpty()

        // Placed after clearDependencyViewsIfEmpty so the placeholder check still sees the sets as
        // they were before this tag.
        selectedTags.add(tag)

        val tagView = View.inflate(this, R.layout.activity_edit_budget_plan_dependency, null)

        val label = LabelFormatter.formatLabel(this, 2, tag)
        (tagView.findViewById(R.id.name) as TextView).text = label

        if (nameView.text.isNullOrBlank()) {
            nameView.text = tag.name
        }

        tagView.findViewById<View>(R.id.list_item).setOnClickListener {
            selectedTags.remove(tag)
            removeDependencyView(tagView)
        }

        dependenciesContainer.addView(tagView)
        // Clears a dependency error left by an earlier failed save.
        hideErrors()
    }

    /**
     * Works like addTag, but for subcategories with reference kind 1.
     */
    private fun addSubcategory(subCategory: Subcategory) {
        clearDependencyViewsIfEmpty()

        selectedSubcategories.add(subCategory)

        val subCategoryView = View.inflate(this, R.layout.activity_edit_budget_plan_dependency, null)

        val label = LabelFormatter.formatLabel(this, 1, subCategory)
        (subCategoryView.findViewById(R.id.name) as TextView).text = label

        if (nameView.text.isNullOrBlank()) {
            nameView.text = subCategory.name
        }

        subCategoryView.findViewById<View>(R.id.list_item).setOnClickListener {
            selectedSubcategories.remove(subCategory)
            removeDependencyView(subCategoryView)
        }

        dependenciesContainer.addView(subCategoryView)
        hideErrors()
    }

    /**
     * Works like addTag, but for categories with reference kind 0.
     */
    private fun addCategory(category: Category) {
        clearDependencyViewsIfEmpty()

        selectedCategories.add(category)

        val categoryView = View.inflate(this, R.layout.activity_edit_budget_plan_dependency, null)

        val label = LabelFormatter.formatLabel(this, 0, category)
        (categoryView.findViewById(R.id.name) as TextView).text = label

        if (nameView.text.isNullOrBlank()) {
            nameView.text = category.name
        }

        categoryView.findViewById<View>(R.id.list_item).setOnClickListener {
            selectedCategories.remove(category)
            removeDependencyView(categoryView)
        }

        dependenciesContainer.addView(categoryView)
        hideErrors()
    }

    /**
     * The result holds the saved plan's name. When the plan is null, the extra is put as null.
     */
    private fun onPlanUpdated(plan: BudgetPlan?) {
        Toast.makeText(this, R.string.budget_plan_was_saved, Toast.LENGTH_SHORT).show()
        val data = Intent()
        data.putExtra(RequestCodes.planNameExtra, plan?.name)
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    /**
     * Deletion runs only after the user confirms. Choosing no just dismisses the dialog.
     */
    private fun confirmDelete() {
        AlertDialog.Builder(this)
                .setTitle(R.string.continue_question)
                .setMessage(R.string.budget_plan_will_be_deleted)
                .setPositiveButton(android.R.string.yes, DialogInterface.OnClickListener { dialog, which -> performDelete() })
                .setNegativeButton(android.R.string.no, null)
                .show()
    }

    /**
     * The three lambdas are the item, error and completion handlers. The item is ignored, and the
     * screen finishes only on completion, with deletedExtra set to true.
     */
    private fun performDelete() {
        showLoading(getString(R.string.waiting))
        val sub = dataProvider.budgetPlanRepository.deleteBudgetPlan(planId)
                .subscribe({ }, { err ->
                    hideProgress()
                    showError(err.message)
                }) {
                    hideProgress()
                    Toast.makeText(this, R.string.budget_plan_was_deleted, Toast.LENGTH_SHORT).show()
                    val data = Intent()
                    data.putExtra(RequestCodes.deletedExtra, true)
                    setResult(Activity.RESULT_OK, data)
                    finish()
                }

        subscriptions.add(sub)
    }

    /**
     * Both calendars take the pair returned by dataSession.fullCurrentRange, the first value as
     * the start and the second as the end.
     */
    private fun loadDefaultPeriod() {
        val defaultPeriod = app.dataSession.fullCurrentRange()
        fromCalendar.time = defaultPeriod.first
        updateFromDateText()

        toCalendar.time = defaultPeriod.second
        updateToDateText()
    }

    /**
     * readExtras runs before everything else because setTitle below and the load decision at the
     * end both depend on planId and returnsResult.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        readExtras()

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_budget_plan)
        setupToolbar()

        // Both a new plan and a copy get the new-plan title. Only a stored plan opened without the
        // copy flag is titled as an edit.
        setTitle(if (planId >= 0 && !returnsResult) R.string.edit_plan_title else R.string.new_plan_title)

        bindViews()

        findViewById<View>(R.id.add_dependency_btn).setOnClickListener {
            pickDependency()
        }

        nameView = findViewById(R.id.name) as TextView
        // Typing clears the errors only while the name error is showing. Other errors stay visible
        // while the user types.
        nameView.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                if (nameErrorView.visibility == View.VISIBLE) {
                    hideErrors()
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

        })
        nameErrorView = findViewById(R.id.name_error) as TextView

        val typeAdapter = BudgetTypeAdapter(this)
        // The two string arrays are paired by index. The description array needs at least as many
        // entries as the type array.
        val types = resources.getStringArray(R.array.budget_types)
        val typesDesc = resources.getStringArray(R.array.budget_types_description)
        for (i in types.indices) {
            typeAdapter.add(Pair(types[i], typesDesc[i]))
        }

        typeSpinner = findViewById(R.id.type_spinner) as Spinner
        typeSpinner.adapter = typeAdapter
        typeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                updateDatesVisibility()
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        }

        dependenciesContainer = findViewById(R.id.dependencies_container) as LinearLayout
        // The container starts with only the no-data placeholder. clearDependencyViewsIfEmpty and
        // removeDependencyView add and remove it as the sets fill and empty.
        dependenciesContainer.addView(View.inflate(this, R.layout.view_no_data, null))
        dependenciesErrorView = findViewById(R.id.dependencies_error) as TextView

        fromDateView = findViewById(R.id.from_date) as TextView
        fromDateContainer = findViewById(R.id.from_date_container)
        fromDateContainer.setOnClickListener {
            pickFromDate()
        }

        toDateView = findViewById(R.id.to_date) as TextView
        toDateContainer = findViewById(R.id.to_date_container)
        toDateContainer.setOnClickListener {
            pickToDate()
        }

        amountView = findViewById(R.id.amount) as TextView

        amountErrorView = findViewById(R.id.amount_error) as TextView

        findViewById<View>(R.id.amount_container).setOnClickListener {
            openCalculator()
        }

        findViewById<View>(R.id.save_btn).setOnClickListener {
            save()
        }

        // Must be set before the first updateAmountText call below, because currencyCode is
        // lateinit.
        currencyCode = MoneyApp.getInstance().appPreferences.mainCurrencyCode

        // Gives both date labels a value before any plan loads. Copies keep this range.
        loadDefaultPeriod()

        // A new plan shows the zero amount and selects type 1. The spinner listener then hides the
        // date pickers and reapplies the default period.
        if (planId < 0) {
            updateAmountText()
            typeSpinner.setSelection(1)
        } else {
            loadPlan()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.activity_edit_budget_plan, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Delete is offered only for a stored plan. It is never offered for a copy, whose planId
        // still holds the source plan's id until loading finishes.
        menu.findItem(R.id.delete).setVisible(planId >= 0 && !returnsResult)
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.delete) {
            confirmDelete()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The comparators order the sets by name with String.compareTo. This comparison is
     * case-sensitive and is also the only test for equality inside the sets.
     */
    private object CategoryComparator : Comparator<Category> {
        override fun compare(lhs: Category, rhs: Category): Int {
            return lhs.name.compareTo(rhs.name)
        }

    }

    private object SubcategoryComparator : Comparator<Subcategory> {
        override fun compare(lhs: Subcategory, rhs: Subcategory): Int {
            return lhs.name.compareTo(rhs.name)
        }

    }

    private object TagComparator : Comparator<Tag> {
        override fun compare(lhs: Tag, rhs: Tag): Int {
            return lhs.name.compareTo(rhs.name)
        }

    }

    companion object {
        /**
         * No extras are passed, so the screen opens for a new plan.
         */
        fun start(fragment: Fragment, requestCode: Int) {
            val intent = Intent(fragment.activity, EditBudgetPlanActivity::class.java)
            fragment.startActivityForResult(intent, requestCode)
        }

        /**
         * When planId is non-negative, the plan is loaded. When returnsResult is true, it is
         * loaded as a template and saved as a new plan.
         */
        fun start(activity: Activity, requestCode: Int, planId: Long, returnsResult: Boolean) {
            val intent = Intent(activity, EditBudgetPlanActivity::class.java)
            intent.putExtra(RequestCodes.extraPlanId, planId)
            intent.putExtra(RequestCodes.extraReturnsResult, returnsResult)
            activity.startActivityForResult(intent, requestCode)
        }
    }

}
