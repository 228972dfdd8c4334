package com.fenladex.money.data.importer;

import com.fenladex.money.app.MoneyApp;

/**
 * Resolves an id by creating a category named name. No default id is offered.
 */
public final class NameIdResolver extends IdResolver {
    private String name;

    public final void setName(String name) {
        this.name = name;
    }

    @Override
    public Long getDefaultId() {
        return null;
    }

    /**
     * Each call goes through insertCategory, passing the transaction type and this.name.
     */
    @Override
    public long resolveId(int type) {
        // globalId and synced stay null: a category made by the import is not synced yet
        return MoneyApp.getInstance().getDatabase().getCategoryRepository().insertCategory(type, this.name, null, null, null).getId().longValue();
    }

    public NameIdResolver(String name) {
        super();
        this.name = name;
    }
}
