package com.fenladex.money.ui.widget.calculator

import org.json.JSONObject
import java.math.BigDecimal

/**
 * One entry of the calculator's expression: a number or a binary operator. Calculator folds the
 * entries left to right, handing each one the entry before it and the running total.
 */
abstract class CalcItem {

    /** True for the operators, which sit between two numbers */
    abstract val isBinary: Boolean

    /**
     * Returns the running total after this entry, given the entry before it (null for the first)
     * and the total so far. Throws ArithmeticException on a division by zero.
     */
    abstract fun calc(prev: CalcItem?, total: BigDecimal): BigDecimal

    /** The text shown for this entry in the expression */
    abstract fun display(): String

    /** The entry as saved state; Calculator.restoreFromJson reads it back by its "type" */
    abstract fun toJson(): JSONObject
}
