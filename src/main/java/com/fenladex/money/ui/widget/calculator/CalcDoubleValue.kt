package com.fenladex.money.ui.widget.calculator

import org.json.JSONObject
import java.math.BigDecimal
import java.math.MathContext

/**
 * A number of the expression. It applies the operator before it to the running total and itself;
 * with no operator before it, the total becomes this value.
 */
class CalcDoubleValue(private val value: BigDecimal) : CalcItem() {

    override val isBinary: Boolean
        get() = false

    override fun calc(prev: CalcItem?, total: BigDecimal): BigDecimal {
        return when (prev) {
            is CalcPlus -> total.add(value)
            is CalcMinus -> total.subtract(value)
            is CalcMultiply -> total.multiply(value)
            // A zero divisor throws ArithmeticException, which Calculator turns into NaN. The
            // context keeps quotients such as 1/3 from failing as non-terminating decimals.
            is CalcDivide -> total.divide(value, MathContext.DECIMAL64)
            else -> value
        }
    }

    /** The number as typed, without exponent: "1.50" stays "1.50", so backspace edits it */
    override fun display(): String = value.toPlainString()

    override fun toJson(): JSONObject = JSONObject()
            .put("type", type())
            .put("value", value.toDouble())

    companion object {
        fun type(): String = "value"
    }
}
