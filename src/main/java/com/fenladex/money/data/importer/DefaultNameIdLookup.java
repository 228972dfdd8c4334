package com.fenladex.money.data.importer;

import com.fenladex.money.app.MoneyApp;

public final class DefaultNameIdLookup extends NameIdLookup {
    /**
     * Each call goes through doCreateSubcategory, with type as its first argument and name as the
     * subcategory name.
     */
    @Override
    public long resolveId(String name, long type) {
        // globalId and synced stay null: a subcategory made by the import is not synced yet
        return MoneyApp.getInstance().getDatabase().getCategoryRepository().doCreateSubcategory(type, name, null, null).getId().longValue();
    }
}
