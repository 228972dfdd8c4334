package com.fenladex.money.data.importer;

import com.fenladex.money.app.MoneyApp;
import com.fenladex.money.data.repository.BaseCategoryRepository;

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
        return (Long)null;
    }

    /**
     * Each call goes through createCategory, passing the transaction type and this.name.
     */
    @Override
    public long resolveId(int type) {
        // mask 24: the last two optional arguments take their defaults
        return BaseCategoryRepository.createCategory$default(MoneyApp.Companion.getInstance().getDatabase().getCategoryRepository(), type, this.name, (String)null, null, null, 24, null).getId().longValue();
    }

    public NameIdResolver(String name) {
        super();
        this.name = name;
    }
}
