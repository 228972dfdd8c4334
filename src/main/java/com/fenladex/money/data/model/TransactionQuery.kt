package com.fenladex.money.data.model

import com.fenladex.money.data.dao.Transaction

/**
 * A paged search over transaction comments. Each search replaces results with the next page of
 * at most pageSize transactions; a full page moves offset on and keeps hasMore set.
 */
class TransactionQuery(val text: String, val pageSize: Int) {
    var offset = 0
    val results: MutableList<Transaction> = ArrayList()
    var hasMore = true
}
