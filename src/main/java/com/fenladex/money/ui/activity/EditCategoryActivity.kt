/*
 * An Android screen that creates a new category or edits an existing one, and lets an existing one
 * be deleted, restored or turned into a subcategory. The mode comes from categoryId, which is read
 * from the intent extras: a negative id means create, anything else loads the category and binds
 * it into the form. Every repository call follows the same shape: show a wait state, subscribe,
 * hide it on success or error, and on success set a result intent and finish, with each
 * subscription kept in subscriptions. The toolbar and status bar colors follow categoryType,
 * fading from the previous color. This is why toolbarColor must be seeded before the first color
 * change.
 */
package com.fenladex.money.ui.activity

import android.annotation.TargetApi
import android.app.Activity
import android.app.AlertDialog
import android.app.Fragment
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.TransitionDrawable
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import com.fenladex.money.R
import com.fenladex.money.data.DataUtils
import com.fenladex.money.data.dao.Category
import com.fenladex.money.data.repository.loadIcon
import com.fenladex.money.ui.LabelFormatter
import com.fenladex.money.ui.RequestCodes
import com.fenladex.money.ui.fragment.ChooseIconFragment
import com.fenladex.money.ui.fragment.ChooseParentCategoryFragment

class EditCategoryActivity : ProgressActivity("EditCategoryActivity") {

    /**
     * -1 marks create mode; any value of 0 or more is treated as an existing category by
     * saveCategory, onCreate and onPrepareOptionsMenu.
     */
    private var categoryId = -1L
    /**
     * 0 selects the expense color and spinner position 0; any other value is treated as income.
     */
    private var categoryType = 0
    private var iconPath: String? = null
    /**
     * The bitmap currently shown in iconView; it is recycled before a new icon load replaces it.
     */
    private var iconBitmap: Bitmap? = null
    /**
     * Mirrors the loaded entity's flag and decides which menu items onPrepareOptionsMenu shows.
     */
    private var deleted = false
    /**
     * The color the toolbar currently shows, used as the starting layer of the next transition; it
     * must be non-null before applyToolbarColor runs.
     */
    private var toolbarColor: ColorDrawable? = null
    /**
     * These view references are null until onCreate assigns them, and the methods below
     * dereference them with !!.
     */
    private var nameEditText: EditText? = null
    private var nameErrorView: TextView? = null
    private var iconView: ImageView? = null

    /**
     * The picker's callback stores the chosen path and reloads the icon, so selecting again simply
     * replaces the previous choice.
     */
    private fun showIconPicker() {
        val dialog = ChooseIconFragment.create()
        dialog.setOnIconSelected {
            iconPath = it
            loadIcon()
        }
        dialog.show(fragmentManager, "dialog")
    }

    /**
     * Shows the placeholder at once and frees the old bitmap, then loads asynchronously; iconPath
     * must be non-null here, which bindCategory checks and the picker callback supplies.
     */
    private fun loadIcon() {
        iconView!!.setImageResource(R.drawable.ic_mock_icon)
        if (iconBitmap != null) {
            iconBitmap!!.recycle()
            iconBitmap = null
        }

        val subscription = dataProvider.loadIcon(iconPath!!).subscribe(
            {
                iconBitmap = it
                refreshIconView()
            }
        ) {
            this.showError(it.message)
        }
        subscriptions.add(subscription)
    }

    /**
     * The placeholder is used whenever either the path or the bitmap is missing, for example while
     * a load is still running.
     */
    private fun refreshIconView() {
        if (iconPath != null && iconBitmap != null) {
            val drawable = BitmapDrawable(resources, iconBitmap)
            // SRC_ATOP paints gray only over the bitmap's non-transparent pixels, so the icon
            // keeps its shape.
            drawable.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP)
            iconView!!.setImageDrawable(drawable)
        } else {
            iconView!!.setImageResource(R.drawable.ic_mock_icon)
        }
    }

    /**
     * Clears any earlier error first, so only the current attempt's result is shown.
     */
    private fun saveCategory() {
        hideNameError()

        val text = nameEditText!!.text
        // A blank name such as "   " counts as missing: the error is shown and nothing is saved.
        if (text == null || text.isBlank()) {
            nameErrorView!!.setText(R.string.category_name_is_required)
            nameErrorView!!.setVisibility(View.VISIBLE)
        } else {
            if (categoryId < 0) {
                createCategory(text.toString())
            } else {
                updateCategory(text.toString())
            }
        }
    }

    private fun hideNameError() {
        nameErrorView!!.setVisibility(View.GONE)
    }

    /**
     * Picks the expense or income color, darkens it for the status bar on API 21 and later, then
     * crossfades the toolbar from the stored color to the new one.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun applyToolbarColor() {
        val color: Int
        val drawable: ColorDrawable
        if (categoryType == 0) {
            color = resources.getColor(R.color.toolbar_expense_color)
            drawable = ColorDrawable(color)
        } else {
            drawable = ColorDrawable(resources.getColor(R.color.toolbar_income_color))
        }
        if (DataUtils.INSTANCE.isSdk21OrLater()) {
            window.statusBarColor = LabelFormatter.darkenColor(drawable.color)
        }
        // The first layer is the old color and the second the new one; startTransition fades from
        // the first to the second.
        val transitionDrawable = TransitionDrawable(
            arrayOf<Drawable>(
                toolbarColor!!, drawable
            )
        )
        // Recording the new color makes the next call fade from what is on screen now.
        toolbarColor = drawable
        toolbar!!.setBackgroundDrawable(transitionDrawable)
        transitionDrawable.startTransition(RequestCodes.TRANSITION_DURATION)
    }

    /**
     * Each field changes only when its key is present, so a missing id leaves -1 (create mode) and
     * a missing type leaves 0.
     */
    private fun readIntentExtras() {
        val extras = intent.extras
        if (extras != null) {
            if (extras.containsKey(RequestCodes.EXTRA_CATEGORY_ID)) {
                categoryId = extras.getLong(RequestCodes.EXTRA_CATEGORY_ID)
            }
            if (extras.containsKey(RequestCodes.EXTRA_TYPE)) {
                categoryType = extras.getInt(RequestCodes.EXTRA_TYPE)
            }
        }
    }

    /**
     * Converts this category under the chosen parent; on success the caller gets EXTRA_DELETED set
     * to true, the same flag that deleteCategory returns.
     */
    private fun transformToSubcategory(entity: Category) {
        val waitText = getString(R.string.waiting)
        showLoading(waitText)

        val subscription = dataProvider.categoryRepository.convertToSubcategory(categoryId, entity.id).subscribe(
            {
                hideProgress()
                val result = Intent()
                result.putExtra(RequestCodes.EXTRA_DELETED, true)
                Toast.makeText(this, R.string.category_was_transformed_to_subcategory, Toast.LENGTH_SHORT).show()
                setResult(RESULT_OK, result)
                finish()
            }
        ) {
            hideProgress()
            showError(it.message)
        }
        subscriptions.add(subscription)
    }

    /**
     * The deleted flag is set before invalidateOptionsMenu so that the refreshed menu uses the
     * loaded value; the type is set before applyToolbarColor so the matching color is used.
     */
    private fun bindCategory(entity: Category) {
        deleted = entity.deleted
        val actionBar = supportActionBar
        actionBar?.invalidateOptionsMenu()
        nameEditText!!.setText(entity.name)
        categoryType = entity.type
        applyToolbarColor()
        iconPath = entity.icon
        if (iconPath != null) {
            loadIcon()
        }
    }

    /**
     * The result carries only the new name; the id is the one the caller passed in.
     */
    private fun updateCategory(name: String) {
        val waitText = getString(R.string.waiting)
        showLoading(waitText)

        val subscription = dataProvider.categoryRepository.updateCategory(categoryId, name, iconPath).subscribe(
            {
                hideProgress()
                val result = Intent()
                result.putExtra(RequestCodes.nameExtra(), name)
                setResult(RESULT_OK, result)
                finish()
            }
        ) {
            hideProgress()
            showError(it.message)
        }
        subscriptions.add(subscription)
    }

    /**
     * The event is tracked before the request, so it is recorded even if the save fails.
     */
    private fun createCategory(name: String) {
        trackEvent("category", "new", name)
        val waitText = getString(R.string.waiting)
        showLoading(waitText)

        val subscription = dataProvider.categoryRepository.createCategory(categoryType, name, iconPath).subscribe(
            {
                hideProgress()
                Toast.makeText(this, R.string.category_was_saved, Toast.LENGTH_SHORT).show()
                val result = Intent()
                // The id, name and type are taken from the entity the repository returns, not from
                // the form.
                result.putExtra(RequestCodes.EXTRA_CATEGORY_ID, it.id)
                result.putExtra(RequestCodes.nameExtra(), it.name);
                result.putExtra(RequestCodes.EXTRA_TYPE, it.type)
                setResult(Activity.RESULT_OK, result)
                finish()
            }
        ) {
            hideProgress()
            showError(it.message)
        }
        subscriptions.add(subscription)
    }

    /**
     * Confirming does not convert anything yet; it loads the candidate parents, and the picker
     * then starts the conversion.
     */
    private fun confirmTransformToSubcategory() {
        AlertDialog.Builder(this)
            .setTitle(R.string.continue_question)
            .setMessage(R.string.category_will_be_transformed_to_subcategory)
            .setPositiveButton(R.string.ok) { _, _ -> loadTargetCategories() }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Edits the list in place; for ids [3, 5, 7] with categoryId 5, the picker receives [3, 7].
     */
    private fun showTargetPicker(entities: MutableList<Category>) {
        // A category cannot become a subcategory of itself
        val iter = entities.iterator()
        while (iter.hasNext()) {
            val target = iter.next()
            if (target.id == categoryId) {
                // Removing through the iterator avoids a ConcurrentModificationException during
                // the loop.
                iter.remove()
            }
        }
        val dialog = ChooseParentCategoryFragment.create(entities, {
            transformToSubcategory(it)
        })
        dialog.show(fragmentManager, "dialog")
    }

    private fun loadTargetCategories() {
        val waitText = getString(R.string.waiting)
        showLoading(waitText)

        // Only categories of the current type are offered as parents; the result is copied to a
        // mutable list because showTargetPicker removes items from it.
        val subscription = dataProvider.categoryRepository.getCategoriesFiltered(categoryType).subscribe(
            {
                hideProgress()
                showTargetPicker(it.toMutableList())
            }
        ) {
            hideProgress()
            showError(it.message)
        }
        subscriptions.add(subscription)
    }

    /**
     * Restores with no confirmation and returns RESULT_OK with no extras.
     */
    private fun restoreCategory() {
        val waitText = getString(R.string.waiting)
        showLoading(waitText)

        val subscription = dataProvider.categoryRepository.restoreCategory(categoryId).subscribe(
            {
                hideProgress()
                setResult(Activity.RESULT_OK)
                finish()
            }
        ) {
            hideProgress()
            showError(it.message)
        }
        subscriptions.add(subscription)
    }

    private fun confirmDelete() {
        AlertDialog.Builder(this)
            .setTitle(R.string.continue_question)
            .setMessage(R.string.category_will_be_deleted)
            .setPositiveButton(android.R.string.yes) { _, _ -> deleteCategory() }
            .setNegativeButton(android.R.string.no, null)
            .show()
    }

    private fun deleteCategory() {
        val waitText = getString(R.string.waiting)
        showLoading(waitText)
        // This subscribe uses the next, error and complete form: emitted items are ignored and the
        // result is delivered only on completion.
        val subscription = dataProvider.categoryRepository.deleteCategory(categoryId).subscribe(
            { },
            {
                hideProgress()
                showError(it.message)
            },
            {
                hideProgress()
                Toast.makeText(this, R.string.category_was_deleted, Toast.LENGTH_SHORT).show()
                val result: Intent = Intent()
                result.putExtra(RequestCodes.EXTRA_DELETED, true)
                setResult(RESULT_OK, result)
                finish()
            }
        )
        subscriptions.add(subscription)
    }

    /**
     * Uses showProgress and showContent rather than the wait dialog; on error the empty form stays
     * visible with the message.
     */
    private fun loadCategory() {
        showProgress()
        val subscription = dataProvider.categoryRepository.findCategory(categoryId).subscribe(
            {
                showContent()
                // The !! throws if the repository emits a null category.
                bindCategory(it!!)

            }
        ) {
            showContent()
            showError(it.message)
        }
        subscriptions.add(subscription)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Extras are read first so that categoryId and categoryType are set before anything below
        // uses them.
        readIntentExtras()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_category)

        setupToolbar()

        if (categoryId >= 0) {
            setTitle(R.string.edit_category_title)
        } else {
            setTitle(R.string.new_category_title)
        }

        // Seeds the transition start; without it the !! in applyToolbarColor would throw, and the
        // first call fades from the primary color to the type color.
        toolbarColor = ColorDrawable(resources.getColor(R.color.color_primary))
        applyToolbarColor()
        bindViews()

        val categoryTypeSpinner = findViewById<View>(R.id.category_type) as Spinner
        val adapter = ArrayAdapter(
            this,
            R.layout.activity_edit_category_item_type,
            android.R.id.text1,
            arrayOf(
                getString(R.string.expense_label),
                getString(R.string.income_label)
            )
        )
        adapter.setDropDownViewResource(android.R.layout.simple_list_item_1)
        categoryTypeSpinner.setAdapter(adapter)
        // The initial selection is set only in create mode, because in edit mode the spinner is
        // hidden and the type comes from the loaded entity.
        if (categoryId < 0) {
            categoryTypeSpinner.setSelection(if (categoryType == 0) 0 else 1)
        }
        categoryTypeSpinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {
                // Positions follow the adapter array order: 0 is expense and 1 is income.
                categoryType = if (i == 0) 0 else 1
                applyToolbarColor()
            }

            override fun onNothingSelected(adapterView: AdapterView<*>) {
            }
        })

        nameEditText = findViewById<View>(R.id.name) as EditText
        // Saves on the IME Done action or on a hardware Enter key-down, and returns true to
        // consume the event; other keys fall through.
        nameEditText!!.setOnEditorActionListener { textView, i, event ->
            if (i == EditorInfo.IME_ACTION_DONE || event != null && (event.action == KeyEvent.ACTION_DOWN) && (event.keyCode == KeyEvent.KEYCODE_ENTER)) {
                saveCategory()
                true
            } else {
                false
            }
        }
        nameErrorView = findViewById<View>(R.id.name_error) as TextView
        iconView = findViewById<View>(R.id.icon) as ImageView

        findViewById<View>(R.id.save_btn).setOnClickListener { saveCategory() }
        findViewById<View>(R.id.change_icon_btn).setOnClickListener({ showIconPicker() })

        // The type cannot be changed for an existing category, so the spinner is hidden before the
        // load starts.
        if (categoryId >= 0) {
            categoryTypeSpinner.setVisibility(View.GONE)
            loadCategory()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.activity_edit_category, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Returning true marks the three category actions as handled; any other item goes to the
     * superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == R.id.delete) {
            confirmDelete()
        } else if (id == R.id.restore) {
            restoreCategory()
        } else if (id == R.id.to_subcategory) {
            confirmTransformToSubcategory()
        } else {
            return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * In create mode nothing is shown, because deleted stays false and the id is -1. For an
     * existing live category only delete and to_subcategory are shown, and for a deleted one only
     * restore.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        menu.findItem(R.id.delete).setVisible(categoryId >= 0 && !deleted)
        menu.findItem(R.id.restore).setVisible(deleted)
        menu.findItem(R.id.to_subcategory).setVisible(categoryId >= 0 && !deleted)
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Each launcher starts this screen for result: a type opens it in create mode, and an id opens
     * the edit form for that category.
     */
    companion object Launcher {
        fun startWithType(activity: Activity, requestCode: Int, categoryType: Int) {
            val intent = Intent(activity, EditCategoryActivity::class.java)
            intent.putExtra(RequestCodes.EXTRA_TYPE, categoryType)
            activity.startActivityForResult(intent, requestCode)
        }

        fun startWithId(activity: Activity, requestCode: Int, categoryId: Long) {
            val intent = Intent(activity, EditCategoryActivity::class.java)
            intent.putExtra(RequestCodes.EXTRA_CATEGORY_ID, categoryId)
            activity.startActivityForResult(intent, requestCode)
        }

        /**
         * Same as startWithType, but the result is delivered to the fragment instead of the
         * activity.
         */
        fun startWithTypeFromFragment(fragment: Fragment, requestCode: Int, categoryType: Int) {
            val intent = Intent(fragment.activity, EditCategoryActivity::class.java)
            intent.putExtra(RequestCodes.EXTRA_TYPE, categoryType)
            fragment.startActivityForResult(intent, requestCode)
        }
    }
}
