/*
 * Lists the navigation destinations. Each constant pairs a title string resource with a view id,
 * both taken from the generated R class. The shared finder maps a stored constant name back to its
 * section.
 */
package com.fenladex.money.ui;

import com.fenladex.money.R;

public enum NavigationSection {
    HOME(R.string.home_title, R.id.home),
    ACCOUNTS(R.string.accounts_title, R.id.accounts),
    CATEGORIES(R.string.categories_title, R.id.categories),
    TRANSACTIONS(R.string.transactions_title, R.id.transactions),
    BUDGET(R.string.budget_title, R.id.budget),
    DEBTS(R.string.debts_title, R.id.debts),
    REPORTS(R.string.reports_title, R.id.reports),
    SYNC(R.string.sync_title, R.id.sync),
    SETTINGS(R.string.settings_title, R.id.settings),
    TAGS(R.string.tags, R.id.tags),
    DONATION(R.string.donation_title, R.id.donation);

    private final int title;
    private final int id;

    private NavigationSection(final int title, final int id) {
        this.title = title;
        this.id = id;
    }

    public final int getTitle() {
        return title;
    }

    public final int getId() {
        return id;
    }

    /**
     * Single shared instance, because the private constructor stops any other from being made.
     */
    public static final Finder finder = new Finder();

    public static final class Finder {

        private Finder() {
        }

        // Returns the section with the given constant name, or null if none matches
        public final NavigationSection fromName(final String name) {
            // Unlike valueOf, a null or unknown name returns null here instead of throwing.
            // Matching is exact and case-sensitive, scanning the eleven constants in declaration
            // order.
            for (NavigationSection section : values()) {
                if (section.name().equals(name)) {
                    return section;
                }
            }
            return null;
        }
    }
}
