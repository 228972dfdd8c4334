package com.fenladex.money.data.draft

import org.json.JSONArray
import org.json.JSONObject

/**
 * The items of a group input not saved yet. serialize and restore carry them through a saved
 * instance state as JSON text; the items' views are left out.
 */
class TransactionDraft {
    val items: MutableList<DraftItem> = ArrayList()

    fun serialize(): String {
        val array = JSONArray()
        items.forEach { item ->
            val json = JSONObject()
            json.put("categoryId", item.categoryId)
            if (item.subcategoryId != null) {
                json.put("subcategoryId", item.subcategoryId)
            }
            json.put("type", item.type)
            json.put("amount", item.amount)
            array.put(json)
        }
        return array.toString()
    }

    /**
     * Replaces the items with the ones in data, text written by serialize.
     */
    fun restore(data: String) {
        items.clear()
        val array = JSONArray(data)
        for (i in 0 until array.length()) {
            val json = array.getJSONObject(i)
            val subcategoryId = if (json.has("subcategoryId")) json.getLong("subcategoryId") else null
            items.add(DraftItem(json.getLong("categoryId"), subcategoryId, json.getInt("type"), json.getDouble("amount")))
        }
    }

    // Type 0 is an expense
    fun expenseTotal(): Double {
        return items.filter { it.type == 0 }.sumOf { it.amount }
    }

    // Type 1 is an income
    fun incomeTotal(): Double {
        return items.filter { it.type == 1 }.sumOf { it.amount }
    }
}
