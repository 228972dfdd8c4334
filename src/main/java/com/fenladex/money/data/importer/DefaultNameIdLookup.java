package com.fenladex.money.data.importer;

import com.fenladex.money.app.MoneyApp;
import com.fenladex.money.data.repository.BaseCategoryRepository;

public final class DefaultNameIdLookup extends NameIdLookup {
    /**
     * Each call goes through createSubcategory, with type as its first argument and name as the
     * subcategory name.
     */
    @Override
    public long resolveId(String name, long type) {
        // mask 12: the two optional arguments take their defaults
        return BaseCategoryRepository.createSubcategory$default(MoneyApp.Companion.getInstance().getDatabase().getCategoryRepository(), type, name, null, null, 12, null).getId().longValue();
    }
}
