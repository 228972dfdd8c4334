/*
 * Builds an arithmetic expression from key presses and evaluates it. Committed numbers and
 * operators sit in items, while the number being typed stays in input, which is null when nothing
 * is open. Edits change these two fields, evaluation folds items in order with each item's
 * predecessor and the running total, and the JSON methods save and reload both fields.
 */
package com.fenladex.money.ui.widget.calculator

import org.json.JSONArray
import org.json.JSONObject
import java.math.BigDecimal
import java.util.LinkedList

class Calculator {

    /**
     * Entries in the order they were entered; reopenLast casts the item before an operator to
     * CalcDoubleValue.
     */
    private val items = LinkedList<CalcItem>()
    private var input: StringBuilder? = null

    /**
     * An emptied input becomes "0" when nothing else is entered; otherwise it is dropped, so the
     * trailing operator becomes the last entry.
     */
    private fun removeLastChar() {
        input!!.deleteCharAt(input!!.length - 1)
        if (input!!.length == 0) {
            if (items.isEmpty()) {
                input!!.append('0')

            } else {
                input = null
            }
        }

    }

    private fun addItem(calcItem: CalcItem) {
        // With no open number, a trailing operator is replaced, so pressing + then - on [5, +]
        // leaves [5, -].
        if (input == null) {
            if (!items.isEmpty()) {
                val last = items.last
                if (last.isBinary) {
                    items.removeLast()
                }
            }
            items.add(calcItem)
        } else {
            commitInput()
            items.add(calcItem)
        }
    }

    private fun commitInput() {
        // Text that BigDecimal cannot parse is committed as zero.
        var bigDecimal = BigDecimal.ZERO
        try {
            bigDecimal = BigDecimal(input!!.toString())
        } catch (e: NumberFormatException) {
        }

        items.add(CalcDoubleValue(bigDecimal))
        input = null
    }

    /**
     * Undoes the last entry. An operator is removed and the value before it reopens, so [12, +]
     * gives input "12". A value reopens without its last character, so [12] gives input "1".
     */
    private fun reopenLast() {
        val last = items.removeLast()
        if (last.isBinary) {
            val value = items.removeLast() as CalcDoubleValue
            input = StringBuilder(value.display())
        } else {
            input = StringBuilder((last as CalcDoubleValue).display())
            removeLastChar()
        }
    }

    private fun evaluate(): Double {
        try {
            var total = BigDecimal.ZERO
            var prev: CalcItem? = null
            for (item in items) {
                total = item.calc(prev, total)
                prev = item
            }

            // The open number counts only once at least one item exists; unparseable text is left
            // out.
            if (input != null && prev != null) {
                try {
                    val bigDecimal = BigDecimal(input!!.toString())
                    total = CalcDoubleValue(bigDecimal).calc(prev, total)
                } catch (ignore: NumberFormatException) {
                }

            }
            return total.toDouble()
        } catch (e: ArithmeticException) {
            return Double.NaN
        }

    }

    fun setValue(value: Double) {
        items.clear()
        // Zero shows as "0" rather than "0.0"; 2.5 becomes "2.5".
        input = StringBuilder(if (value == 0.0) "0" else BigDecimal.valueOf(value).toString())
    }

    fun appendDigit(i: Int) {
        val inp = input ?: StringBuilder().apply{ input = this }
        // A lone zero is replaced, so typing 7 after "0" gives "7", not "07".
        if (inp.length == 1 && inp[0] == '0') {
            inp.deleteCharAt(0)
            inp.append(i)
            return
        }
        inp.append(i)
    }

    fun appendDecimalPoint() {
        // A leading point gives "0."; a second point is ignored.
        val inp = input ?: StringBuilder("0").apply { input = this }
        val input2 = inp.toString()
        if (!input2.contains(".")) {
            inp.append('.')
        }
    }

    fun backspace() {
        if (input == null) {
            // With nothing entered at all, backspace does nothing.
            if (!items.isEmpty()) {
                reopenLast()
            }
        } else {
            removeLastChar()
        }
    }

    fun addPlus() {
        addItem(CalcPlus())
    }

    fun addMinus() {
        addItem(CalcMinus())
    }

    fun addMultiply() {
        addItem(CalcMultiply())
    }

    fun addDivide() {
        addItem(CalcDivide())
    }

    val display: String
        get() {
            val sb = StringBuilder()
            for (item in items) {
                sb.append(item.display())
            }
            if (input != null) {
                sb.append(input)
            }
            return sb.toString()
        }

    fun clear() {
        items.clear()
        input = StringBuilder("0")
    }

    val result: Double
        get() {
            // Committing leaves input null, so the number becomes part of items.
            if (input != null) {
                commitInput()
            }
            return evaluate()
        }

    val formatResult: String
        get() = "=" + evaluate().toString()

    fun hasBinaryOperator(): Boolean {
        return items.any { it.isBinary }
    }

    fun restoreFromJson(obj: JSONObject) {
        // When "current" is absent, the existing input is kept.
        val current = obj.optString("current", null)
        if (current != null) {
            input = StringBuilder(current)
        }
        items.clear()
        val values = obj.getJSONArray("values")
        (0 until values.length()).forEach {
            // Non-object entries and unknown types are skipped; values pass through Double and
            // keep only double precision.
            val json = values.optJSONObject(it) ?: return@forEach
            val type = json.getString("type")
            val item: CalcItem? = when (type) {
                CalcDivide.type() -> CalcDivide()
                CalcDoubleValue.type() -> CalcDoubleValue(BigDecimal.valueOf(json.getDouble("value")))
                CalcMinus.type() -> CalcMinus()
                CalcMultiply.type() -> CalcMultiply()
                CalcPlus.type() -> CalcPlus()
                else -> null
            }

            if (item != null) {
                items.add(item)
            }
        }
    }

    fun toJson(): JSONObject {
        val json = JSONObject()
        // "current" is written only for an open number, which matches the optional read in
        // restoreFromJson.
        input?.let {
            json.put("current", it.toString())
        }
        val jsonItems = JSONArray()
        for(item in items) {
            jsonItems.put(item.toJson())
        }
        json.put("values", jsonItems)
        return json
    }

}
