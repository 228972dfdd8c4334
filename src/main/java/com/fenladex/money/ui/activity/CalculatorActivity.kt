/*
 * Runs a keypad calculator whose expression state lives in a Calculator controller. Every button
 * or menu action changes the controller and then calls refreshDisplay, which redraws the
 * expression and, while an operator is pending, a preliminary result. The initial amount, title
 * and a reference id come from the extras that start puts in. The controller is saved as JSON
 * across recreation. A popup on the display offers clear, copy and paste, and the paste item is
 * shown only when the clipboard text parses as a number. OK returns the controller's result with
 * RESULT_OK and the reference id echoed back.
 */
package com.fenladex.money.ui.activity

import android.app.Activity
import android.app.Fragment
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import com.fenladex.money.R
import com.fenladex.money.ui.RequestCodes
import com.fenladex.money.ui.widget.calculator.Calculator
import org.json.JSONObject

class CalculatorActivity : BaseActivity("CalculatorActivity"), PopupMenu.OnMenuItemClickListener {
    private lateinit var calcEdit: TextView
    private lateinit var preliminaryEdit: TextView
    private lateinit var calcEditScroll: HorizontalScrollView

    private var pastedValue: Double? = null   // null - clipboard holds no number

    private var title: String? = null
    private var amount = 0.0
    /**
     * Never changed here; it is kept through recreation and copied into the result intent when
     * present.
     */
    private var referenceId: String? = null

    private val controller = Calculator()

    private fun setAmount(value: Double) {
        controller.setValue(value)
        refreshDisplay()
    }

    private fun readExtras() {
        val bundle = intent.extras
        if (bundle !=null) {
            if (bundle.containsKey(RequestCodes.titleKey())) {
                title = bundle.getString(RequestCodes.titleKey())
            }
            if (bundle.containsKey(RequestCodes.amountKey())) {
                amount = bundle.getDouble(RequestCodes.amountKey())
            }
            if (bundle.containsKey(RequestCodes.idKey())) {
                referenceId = bundle.getString(RequestCodes.idKey())
            }
        }
    }

    /**
     * The display is redrawn only when the controller JSON is present. The title is not saved
     * here; onCreate reads it again from the intent.
     */
    private fun restoreState(savedInstanceState: Bundle) {
        if (savedInstanceState.containsKey(KEY_CONTROLLER)) {
            val data = savedInstanceState.getString(KEY_CONTROLLER)
            controller.restoreFromJson(JSONObject(data))

            refreshDisplay()
        }

        if (savedInstanceState.containsKey(KEY_ID)) {
            referenceId = savedInstanceState.getString(KEY_ID)
        }
    }

    /**
     * Uses only the first clip item. Commas become dots and all whitespace is removed, so "1
     * 234,5" becomes "1234.5" and parses to 1234.5. A text with both separators, such as
     * "1,234.5", becomes "1.234.5" and fails to parse. Any parse exception is swallowed, which
     * leaves pastedValue null.
     */
    private fun readPastedValue() {
        pastedValue = null

        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = clipboard.primaryClip
        if (clip != null && clip.itemCount > 0) {
            val text = clip.getItemAt(0).coerceToText(this)
            if (text != null && !text.isBlank()) {
                try {
                    var value = text.toString()
                    value = value.replace(",".toRegex(), ".")
                    value = value.replace("\\s".toRegex(), "")
                    pastedValue = value.toDouble()
                } catch (e: Exception) {
                }
            }
        }
    }

    /**
     * Called each time the popup opens, so the paste item matches the clipboard at that moment,
     * not when the activity started.
     */
    private fun updateMenu(menu: Menu) {
        readPastedValue()
        menu.findItem(R.id.menu_paste).isVisible = pastedValue != null
    }

    private fun showPopup(anchor: View) {
        val popupMenu = PopupMenu(this, anchor)
        popupMenu.menuInflater.inflate(R.menu.fragment_choose_amount_popup, popupMenu.menu)
        updateMenu(popupMenu.menu)
        popupMenu.setOnMenuItemClickListener(this)
        popupMenu.show()
    }

    private fun inputDigit(digit: Int) {
        controller.appendDigit(digit)
        refreshDisplay()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Extras are fully applied only on a fresh start; on recreation only the title is read again.
        // On recreation the controller state comes from the bundle instead, so the initial amount
        // does not overwrite what the user typed.
        if (savedInstanceState == null) {
            readExtras()
        } else {
            title = intent.getStringExtra(RequestCodes.titleKey())
        }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_calculator)

        setTitle(if (title != null) title else getString(R.string.amount_label))

        setupToolbar()

        // Tints the backspace icon's drawable with the primary color.
        val backspace = findViewById(R.id.backspace) as ImageButton
        backspace.drawable.setColorFilter(resources.getColor(R.color.color_primary), PorterDuff.Mode.SRC_ATOP)
        backspace.setOnClickListener {
            controller.backspace()
            refreshDisplay()
        }

        calcEdit = findViewById(R.id.calc_edit) as TextView
        calcEditScroll = findViewById(R.id.calc_edit_scroll) as HorizontalScrollView
        preliminaryEdit = findViewById(R.id.preliminary_edit) as TextView

        // Tapping the expression area opens the clear/copy/paste popup anchored to it.
        findViewById<View>(R.id.calc_edit_container).setOnClickListener { v -> showPopup(v) }

        findViewById<View>(R.id.num0).setOnClickListener { inputDigit(0) }
        findViewById<View>(R.id.num1).setOnClickListener { inputDigit(1) }
        findViewById<View>(R.id.num2).setOnClickListener { inputDigit(2) }
        findViewById<View>(R.id.num3).setOnClickListener { inputDigit(3) }
        findViewById<View>(R.id.num4).setOnClickListener { inputDigit(4) }
        findViewById<View>(R.id.num5).setOnClickListener { inputDigit(5) }
        findViewById<View>(R.id.num6).setOnClickListener { inputDigit(6) }
        findViewById<View>(R.id.num7).setOnClickListener { inputDigit(7) }
        findViewById<View>(R.id.num8).setOnClickListener { inputDigit(8) }
        findViewById<View>(R.id.num9).setOnClickListener { inputDigit(9) }
        findViewById<View>(R.id.ok_btn).setOnClickListener { returnResult() }
        findViewById<View>(R.id.dot).setOnClickListener {
            controller.appendDecimalPoint()
            refreshDisplay()
        }
        // Appends three zeros one at a time and redraws once at the end.
        findViewById<View>(R.id.num000).setOnClickListener {
            controller.appendDigit(0)
            controller.appendDigit(0)
            controller.appendDigit(0)
            refreshDisplay()
        }

        findViewById<View>(R.id.plus).setOnClickListener {
            controller.addPlus()
            refreshDisplay()
        }
        findViewById<View>(R.id.minus).setOnClickListener {
            controller.addMinus()
            refreshDisplay()
        }
        findViewById<View>(R.id.multiply).setOnClickListener {
            controller.addMultiply()
            refreshDisplay()
        }
        findViewById<View>(R.id.divide).setOnClickListener {
            controller.addDivide()
            refreshDisplay()
        }
        findViewById<View>(R.id.ac_btn).setOnClickListener {
            controller.clear()
            refreshDisplay()
        }

        // A fresh start loads the extra amount, which is 0.0 when none was passed. Recreation
        // restores the saved controller instead.
        with(savedInstanceState) {
            if (this != null)
                restoreState(this)
            else
                setAmount(amount)
        }
    }

    /**
     * The controller is saved as a JSON string. The reference id is written only when it is
     * non-null and a bundle exists.
     */
    override fun onSaveInstanceState(outState: Bundle?) {
        outState?.putString(KEY_CONTROLLER, controller.toJson().toString())
        if (referenceId != null && outState != null) {
            outState.putString(KEY_ID, referenceId)
        }
        super.onSaveInstanceState(outState)
    }

    /**
     * Returns false for items it does not recognize, so they can be handled elsewhere.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        var handled = true
        if (item.itemId == R.id.menu_clear) {
            controller.clear()
            refreshDisplay()
        } else if (item.itemId == R.id.menu_copy) {
            copyToClipboard()
        } else if (item.itemId == R.id.menu_paste) {
            // Copies the property into a local value so the null check can smart-cast it.
            val pastedValue = this.pastedValue
            if (pastedValue != null) {
                setAmount(pastedValue)
            }
        } else {
            handled = false
        }
        return handled
    }

    /**
     * The id extra is added only when a reference id exists. The activity finishes right after
     * setting the result.
     */
    private fun returnResult() {
        val data = Intent()
        val result = controller.result
        data.putExtra(RequestCodes.amountKey(), result)

        val id = referenceId
        if (id != null) {
            data.putExtra(RequestCodes.idKey(), id)
        }

        setResult(Activity.RESULT_OK, data)
        finish()
    }

    /**
     * INVISIBLE rather than GONE keeps the preliminary line's space, so the layout does not jump
     * when an operator is added or removed.
     */
    private fun refreshDisplay() {
        if (controller.hasBinaryOperator()) {
            preliminaryEdit.visibility = View.VISIBLE
            preliminaryEdit.text = controller.formatResult
        } else {
            preliminaryEdit.visibility = View.INVISIBLE
        }

        calcEdit.text = controller.display

        // The scroll is delayed 100 ms so it runs after the new text is laid out, which keeps the
        // end of a long expression in view.
        calcEdit.postDelayed({
            calcEditScroll.fullScroll(View.FOCUS_RIGHT) }, 100)
    }

    /**
     * Copies the result's toString() form as plain text with no label, then shows a short toast.
     */
    private fun copyToClipboard() {
        val value = controller.result
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.primaryClip = ClipData.newPlainText(null, value.toString())
        Toast.makeText(
            this, R.string.amount_was_copied_to_clipboard,
            Toast.LENGTH_SHORT).show()
    }

    companion object {

        private const val KEY_CONTROLLER = "controller"
        private const val KEY_ID = "referenceId"

        /**
         * A zero amount is not put in the intent. readExtras then leaves amount at 0.0, so the
         * result is the same as passing 0.0.
         */
        fun start(activity: Activity, requestCode: Int,
                  amount: Double = 0.0, title: String? = null, id: String? = null) {
            val intent = Intent(activity, CalculatorActivity::class.java)
            if (title != null) {
                intent.putExtra(RequestCodes.titleKey(), title)
            }
            if (amount != 0.0) {
                intent.putExtra(RequestCodes.amountKey(), amount)
            }
            if (id != null) {
                intent.putExtra(RequestCodes.idKey(), id)
            }
            activity.startActivityForResult(intent, requestCode)
        }

        /**
         * Same extras as the activity variant, but the result goes to the fragment's
         * onActivityResult. Here amount, title and id have no defaults.
         */
        fun start(fragment: Fragment, requestCode: Int,
                  amount: Double, title: String?, id: String?) {
            val intent = Intent(fragment.activity, CalculatorActivity::class.java)
            if (title != null) {
                intent.putExtra(RequestCodes.titleKey(), title)
            }
            if (amount != 0.0) {
                intent.putExtra(RequestCodes.amountKey(), amount)
            }
            if (id != null) {
                intent.putExtra(RequestCodes.idKey(), id)
            }
            fragment.startActivityForResult(intent, requestCode)
        }
    }
}
