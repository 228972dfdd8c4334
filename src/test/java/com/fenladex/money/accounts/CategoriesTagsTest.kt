/*
 * Robolectric tests for the categories, tags and category-sorting screens, driven the way a user
 * would drive them. Each test completes the first start, launches a section by name, and clicks
 * through editors, dialogs and menu items. It then checks the repositories through blocking reads.
 * Dialogs are found in the fragment manager under the tag "dialog", and confirmations go through
 * the positive button of the latest alert dialog. Finished screens hand their results back to
 * their callers through returnResult. The main looper is drained after each step so that posted
 * work has run before asserting.
 */
package com.fenladex.money.accounts

import android.app.Activity
import android.app.DialogFragment
import android.content.DialogInterface
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import com.fenladex.money.AppStart
import com.fenladex.money.R
import com.fenladex.money.app.MoneyApp
import com.fenladex.money.data.dao.Category
import com.fenladex.money.ui.activity.CategoryActivity
import com.fenladex.money.ui.activity.EditCategoryActivity
import com.fenladex.money.ui.activity.SortingCategoriesActivity
import com.fenladex.money.ui.activity.SortingSettingsActivity
import com.fenladex.money.ui.activity.TagActivity
import com.woxthebox.draglistview.DragItemAdapter
import com.woxthebox.draglistview.DragListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class CategoriesTagsTest {

    private val dm get() = MoneyApp.getInstance().database

    private fun idle() = ShadowLooper.idleMainLooper()

    /**
     * Reads the categories of type 0, the type these tests treat as expense. single() blocks and
     * fails unless the observable emits exactly once.
     */
    private fun expenseCategories(): List<Category> = dm.categoryRepository.getCategories(0).toBlocking().single()

    private fun section(name: String): Activity {
        AppStart.completeFirstStart()
        val main = AppStart.launch(name)
        idle()
        return main
    }

    /** Lays out the section's list and returns its rows. */
    private fun rows(main: Activity): List<View> {
        val list = main.findViewById<RecyclerView>(R.id.list)
        // A 20000 pixel height lets long category lists lay out their rows; rows below that height
        // would not become children.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 20000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun names(main: Activity) = rows(main).mapNotNull { it.findViewById<TextView>(R.id.name)?.text?.toString() }

    /**
     * first throws when no laid-out row carries the name, which fails the test at that point.
     */
    private fun row(main: Activity, name: String) = rows(main).first { it.findViewById<TextView>(R.id.name)?.text?.toString() == name }

    private fun returnResult(caller: Activity, screen: Activity) {
        assertTrue(screen.isFinishing)
        shadowOf(caller).receiveResult(screen.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        idle()
    }

    /**
     * The cast fails if no fragment is registered under "dialog", so callers drain the looper
     * after opening one.
     */
    private fun dialog(screen: Activity) = screen.fragmentManager.findFragmentByTag("dialog") as DialogFragment

    private fun confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun newCategoryWithAnIconAndASubcategory() {
        val main = section("CATEGORIES")
        // Laying out the list first makes its views exist before the create button is looked up.
        rows(main)
        main.findViewById<View>(R.id.create_category_btn).performClick()
        val edit = AppStart.follow(main) as EditCategoryActivity
        edit.findViewById<EditText>(R.id.name).setText("Snacks")
        edit.findViewById<View>(R.id.change_icon_btn).performClick()
        idle()
        // The icon picker shows an expandable list; group 0 must be expanded for its children to
        // get flat positions.
        val icons = dialog(edit).view!!.findViewById<ExpandableListView>(R.id.list)
        icons.expandGroup(0)
        // The expected icon is child 1 of group 0. With the group expanded, the group sits at flat
        // position 0 and child 0 at 1, so child 1 is at position 2, the one clicked next.
        val icon = icons.expandableListAdapter.getChild(0, 1) as String
        icons.performItemClick(null, 2, 0)   // group 0 is row 0, its children follow
        idle()
        edit.findViewById<View>(R.id.save_btn).performClick()
        idle()
        val snacks = expenseCategories().first { it.name == "Snacks" }
        // The stored icon equals the child's string value, so the picker saves exactly what its
        // adapter holds.
        assertEquals(icon, snacks.icon)

        // the list shows it and opens its screen; a subcategory is added there
        returnResult(main, edit)
        // After saving a new category, the list screen opens its CategoryActivity, just as it does
        // for accounts.
        val screen = AppStart.follow(main) as CategoryActivity
        assertEquals("Snacks", screen.title.toString())
        assertTrue(names(main).contains("Snacks"))
        screen.findViewById<View>(R.id.create_subcategory_btn).performClick()
        idle()
        val sub = dialog(screen).view!!
        sub.findViewById<EditText>(R.id.name).setText("Chips")
        sub.findViewById<View>(R.id.ok_btn).performClick()
        idle()
        // The subcategory is checked twice: in storage here, and as rows in the screen's
        // subcategories container next.
        assertEquals(listOf("Chips"), dm.categoryRepository.getCategoryById(snacks.id).toBlocking().single().subcategories.map { it.name })
        val shown = (0 until screen.findViewById<android.view.ViewGroup>(R.id.subcategories_container).childCount)
                .map { screen.findViewById<android.view.ViewGroup>(R.id.subcategories_container).getChildAt(it).findViewById<TextView>(R.id.name).text.toString() }
        assertEquals(listOf("Chips"), shown)
    }

    @Test
    fun blankCategoryNameIsRefused() {
        val main = section("CATEGORIES")
        rows(main)
        val before = expenseCategories().size
        main.findViewById<View>(R.id.create_category_btn).performClick()
        val edit = AppStart.follow(main) as EditCategoryActivity
        // Saving with the name left empty shows the name_error view, keeps the editor open and
        // adds no category.
        edit.findViewById<View>(R.id.save_btn).performClick()
        idle()
        assertEquals(View.VISIBLE, edit.findViewById<View>(R.id.name_error).visibility)
        assertFalse(edit.isFinishing)
        assertEquals(before, expenseCategories().size)
    }

    @Test
    fun categoryBecomesASubcategoryOfAnother() {
        val main = section("CATEGORIES")
        // Destructuring needs at least two expense categories from the first start. The first
        // becomes the parent, and the second is moved under it.
        val (parent, child) = expenseCategories().take(2)
        row(main, child.name).findViewById<View>(R.id.list_item).performClick()
        val screen = AppStart.follow(main) as CategoryActivity
        screen.onOptionsItemSelected(RoboMenuItem(R.id.edit))
        val edit = AppStart.follow(screen) as EditCategoryActivity
        // Converting asks for confirmation first, then opens a dialog that lists the possible
        // parents.
        edit.onOptionsItemSelected(RoboMenuItem(R.id.to_subcategory))
        confirm()
        val choices = dialog(edit).view!!.findViewById<ListView>(R.id.list)
        val offered = (0 until choices.adapter.count).map { choices.adapter.getItem(it) as String }
        // The category being moved is not offered as its own parent.
        assertFalse(offered.contains(child.name))
        choices.performItemClick(null, offered.indexOf(parent.name), 0)
        idle()
        assertTrue(edit.isFinishing)
        val subcategories = dm.categoryRepository.getCategoryById(parent.id).toBlocking().single().subcategories.map { it.name }
        assertTrue(subcategories.contains(child.name))
        // Once moved, the child is no longer a top-level expense category; it exists only as a
        // subcategory of parent.
        assertTrue(expenseCategories().none { it.id == child.id })
        returnResult(screen, edit)
        assertTrue(screen.isFinishing)
        returnResult(main, screen)
        // Rows with a category_icon view are taken as top-level category rows, and none of them
        // may still carry the child's name.
        assertFalse(rows(main).any { it.findViewById<TextView>(R.id.name)?.text?.toString() == child.name && it.findViewById<View>(R.id.category_icon) != null })
    }

    @Test
    fun renamingAndDeletingATag() {
        AppStart.completeFirstStart()
        val account = dm.accountRepository.getAccounts().toBlocking().single().first()
        // Books a 25.0 transaction of type 0 from the first account into the first expense
        // category, tagged with tag. It blocks until the builder's observable emits.
        fun tagged(tag: String) = dm.transactionManager.newBuilder().withType(0).withSourceAccountId(account.id).withAmount(25.0)
                .withDate(Date()).withCategoryId(expenseCategories().first().id).apply { addTagName(tag) }.observe().toBlocking().single()
        tagged("trip")
        val main = AppStart.launch("TAGS")
        idle()
        // The tag exists only because a transaction carries it, which is why the TAGS section
        // lists it.
        row(main, "trip").findViewById<View>(R.id.list_item).performClick()
        val screen = AppStart.follow(main) as TagActivity
        screen.onOptionsItemSelected(RoboMenuItem(R.id.edit))
        idle()
        // Editing a tag goes through a dialog rather than a separate screen, so the dialog's view
        // is edited in place.
        val edit = dialog(screen).view!!
        edit.findViewById<EditText>(R.id.name).setText("travel")
        edit.findViewById<View>(R.id.ok_btn).performClick()
        idle()
        assertEquals(listOf("travel"), dm.tagRepository.getTags().toBlocking().single().map { it.name })
        // The tag screen's title follows the rename without being reopened.
        assertEquals("travel", screen.title.toString())

        screen.onOptionsItemSelected(RoboMenuItem(R.id.delete))
        confirm()
        // Deleting the only tag leaves the tag list empty. After the screen's result is handed
        // back, the list no longer shows the tag.
        assertTrue(dm.tagRepository.getTags().toBlocking().single().isEmpty())
        returnResult(main, screen)
        assertFalse(names(main).contains("travel"))
    }

    @Test
    fun renamingATagToAnExistingOneMergesThem() {
        AppStart.completeFirstStart()
        val account = dm.accountRepository.getAccounts().toBlocking().single().first()
        // Creates two transactions, one tagged trip and one tagged work.
        for (tag in listOf("trip", "work")) dm.transactionManager.newBuilder().withType(0).withSourceAccountId(account.id).withAmount(25.0)
                .withDate(Date()).withCategoryId(expenseCategories().first().id).apply { addTagName(tag) }.observe().toBlocking().single()
        val main = AppStart.launch("TAGS")
        idle()
        row(main, "trip").findViewById<View>(R.id.list_item).performClick()
        val screen = AppStart.follow(main) as TagActivity
        screen.onOptionsItemSelected(RoboMenuItem(R.id.edit))
        idle()
        dialog(screen).view!!.findViewById<EditText>(R.id.name).setText("work")
        dialog(screen).view!!.findViewById<View>(R.id.ok_btn).performClick()
        idle()
        // Renaming trip to the existing name work leaves a single tag, work, rather than two tags
        // with the same name.
        assertEquals(listOf("work"), dm.tagRepository.getTags().toBlocking().single().map { it.name })
    }

    @Test
    fun customCategoryOrderFromTheSortingSettings() {
        val main = section("SETTINGS")
        main.findViewById<View>(R.id.sorting).performClick()
        val settings = AppStart.follow(main) as SortingSettingsActivity
        // The expense type row of the sorting settings opens the category sorting screen.
        settings.findViewById<View>(R.id.sort_expense_type_container).performClick()
        val sorting = AppStart.follow(settings) as SortingCategoriesActivity
        // Position 2 is the choice that the settings row then labels with sorting_custom.
        sorting.findViewById<Spinner>(R.id.sort_type).setSelection(2)
        idle()
        @Suppress("UNCHECKED_CAST")
        val adapter = sorting.findViewById<DragListView>(R.id.list).adapter as DragItemAdapter<Category, *>
        // Moves the last category to the front, e.g. [A, B, C] becomes [C, A, B]; wanted keeps
        // that order.
        adapter.changeItemPosition(adapter.itemCount - 1, 0)
        val wanted = adapter.itemList.map { it.name }
        sorting.findViewById<View>(R.id.save_btn).performClick()
        idle()
        returnResult(settings, sorting)
        assertEquals(settings.getString(R.string.sorting_custom), settings.findViewById<TextView>(R.id.sort_expense_type).text.toString())
        assertEquals(wanted, expenseCategories().map { it.name })
        // the Categories section lists them in that order too
        val categories = AppStart.launch("CATEGORIES").also { idle() }
        // Only rows with a category_icon view are compared, so any other rows in the section are
        // left out of the order check.
        assertEquals(wanted, rows(categories).filter { it.findViewById<View>(R.id.category_icon) != null }.map { it.findViewById<TextView>(R.id.name).text.toString() })
    }
}
