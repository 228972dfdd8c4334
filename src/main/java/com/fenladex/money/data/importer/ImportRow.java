/*
 * Holds one import line as strings, filled by parse from fixed column positions.
 */
package com.fenladex.money.data.importer;

import kotlin.text.StringsKt;

public final class ImportRow {
    private String id;
    private String name;
    private String category;
    private String amount;
    private String currency;
    private String note;
    private String categoryName;

    public final String getId() {
        return id;
    }

    /**
     * Needs at least 11 columns, or indexing throws ArrayIndexOutOfBoundsException; columns 1, 4,
     * 5 and 9 are ignored, and no value is trimmed or converted.
     */
    public final void parse(String[] line) {
        id = line[0];
        this.name = line[2];
        this.category = line[3];
        this.amount = line[6];
        this.currency = line[7];
        this.categoryName = line[8];
        this.note = line[10];
        CharSequence name = this.name;
        // Only name gets a fallback: null or whitespace such as "  " becomes "EMPTY", while other
        // fields keep blanks as read.
        if (name == null || StringsKt.isBlank(name)) {
            this.name = "EMPTY";
        }

    }

    public final String getName() {
        return this.name;
    }

    public final String getCategory() {
        return this.category;
    }

    public final String getAmount() {
        return this.amount;
    }

    public final String getCurrency() {
        return this.currency;
    }

    public final String getNote() {
        return this.note;
    }

    public final String getCategoryName() {
        return this.categoryName;
    }
}
