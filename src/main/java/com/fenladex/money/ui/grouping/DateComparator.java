/*
 * Orders transactions newest first by comparing the right-hand date against the left-hand one; a
 * null date would throw.
 */
package com.fenladex.money.ui.grouping;

import com.fenladex.money.data.dao.Transaction;

import java.util.Comparator;

final class DateComparator<T> implements Comparator<Transaction> {

    public final static DateComparator instance = new DateComparator<Transaction>();

    @Override
    public final int compare(Transaction lhs, Transaction rhs) {
        return rhs.getDate().compareTo(lhs.getDate());
    }
}
