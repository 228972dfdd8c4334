package com.fenladex.money.data.filter

import org.json.JSONException
import org.json.JSONObject

/**
 * Turns filters into JSON text and back. Every filter writes its kind under "type"; fromJson picks
 * the class by that key and hands the object to the class's JSONObject constructor.
 */
object TransactionFilterCodec {

    /**
     * Returns null for a kind it does not know. allowAll and withoutTag give their shared
     * instances.
     */
    fun fromJson(json: JSONObject): TransactionFilter? {
        return when (json.getString("type")) {
            "and" -> AndFilter(json)
            "or" -> OrFilter(json)
            "allowAll" -> AllowAllFilter.getInstance()
            "account" -> AccountFilter(json)
            "category" -> CategoryFilter(json)
            "categoryName" -> CategoryNameFilter(json)
            "subcategory" -> SubcategoryFilter(json)
            "tag" -> TagIdFilter(json)
            "tagName" -> TagNameFilter(json)
            "type" -> TransactionTypeFilter(json)
            "withoutTag" -> WithoutTagTransactionFilter.getInstance()
            "filterResult" -> FilterResult(json)
            else -> null
        }
    }

    fun encode(filter: TransactionFilter): String {
        return filter.toJson().toString()
    }

    /**
     * Throws JSONException when the text is not a filter written by encode.
     */
    fun decode(text: String): TransactionFilter {
        return fromJson(JSONObject(text)) ?: throw JSONException("Unknown filter: $text")
    }
}
