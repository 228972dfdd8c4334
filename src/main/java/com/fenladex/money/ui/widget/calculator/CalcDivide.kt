package com.fenladex.money.ui.widget.calculator

import org.json.JSONObject
import java.math.BigDecimal

/**
 * The "÷" operator. It leaves the total as it is; the number after it applies it.
 */
class CalcDivide : CalcItem() {

    override val isBinary: Boolean
        get() = true

    override fun calc(prev: CalcItem?, total: BigDecimal): BigDecimal = total

    override fun display(): String = "÷"

    override fun toJson(): JSONObject = JSONObject().put("type", type())

    companion object {
        fun type(): String = "divide"
    }
}
