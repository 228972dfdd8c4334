/*
 * Seeds a new database with default accounts, categories and subcategories read from a bundled
 * JSON raw resource. loadInitialData reads the whole resource into a string and parses it. It
 * inserts every account first, then each category followed by its subcategories, all through the
 * given DaoSession. A missing required key throws JSONException part-way, which can leave the rows
 * inserted before it in place.
 */
package com.fenladex.money.data;

import com.fenladex.money.R;
import com.fenladex.money.app.MoneyApp;
import com.fenladex.money.data.dao.Account;
import com.fenladex.money.data.dao.Category;
import com.fenladex.money.data.dao.DaoSession;
import com.fenladex.money.data.dao.Subcategory;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InitialDataLoader {
    private void insertCategories(DaoSession session, JSONArray array) throws JSONException {
        for (int idx = 0; idx < array.length(); idx++) {
            JSONObject jsonCategory = array.getJSONObject(idx);
            insertCategory(session, jsonCategory);
        }
    }

    private void insertCategory(DaoSession session, JSONObject json) throws JSONException {
        Category c = new Category();
        c.setName(json.getString("name"));
        c.setIcon(json.optString("icon", null));
        // Any non-zero type is stored as 1, so a type of 5 becomes 1 and only 0 stays 0.
        int type = json.getInt("type");
        c.setType(type == 0 ? 0 : 1);
        // The category must be inserted before its subcategories, because each subcategory takes
        // its foreign key from c.getId().
        session.insert(c);

        if (json.has("subcategories")) {
            JSONArray array = json.getJSONArray("subcategories");
            for (int idx = 0; idx < array.length(); idx++) {
                Subcategory s = new Subcategory();
                s.setName(array.getString(idx));
                s.setCategoryId(c.getId());
                session.insert(s);
            }
            // Drops the cached subcategory list and reads it again, so the entity holds the rows
            // just inserted.
            c.resetSubcategories();
            c.getSubcategories();
        }
    }

    private void insertAccount(DaoSession session, JSONObject json, String currencyCode) throws JSONException {
        Account a = new Account();
        a.setName(json.getString("name"));
        a.setColor(json.getString("color"));
        a.setCurrencyCode(currencyCode);

        session.insert(a);
    }

    private void insertAccounts(DaoSession session, JSONArray array) throws JSONException {
        // Read once, so every seeded account gets the same main currency code.
        String currencyCode = MoneyApp.getInstance().getAppPreferences().getMainCurrencyCode();
        for (int idx = 0; idx < array.length(); idx++) {
            JSONObject json = array.getJSONObject(idx);
            insertAccount(session, json, currencyCode);
        }
    }

    public void loadInitialData(DaoSession session) throws IOException, JSONException {
        InputStream in = MoneyApp.getInstance().getResources().openRawResource(R.raw.initialize_data);
        try {
            // Decodes with the platform default charset.
            String content = IOUtils.toString(in);

            JSONObject json = new JSONObject(content);
            JSONArray jsonAccounts = json.getJSONArray("accounts");
            insertAccounts(session, jsonAccounts);

            JSONArray jsonCategories = json.getJSONArray("categories");
            insertCategories(session, jsonCategories);
        } finally {
            // Runs even when parsing or an insert throws, so the resource stream is always closed.
            IOUtils.closeQuietly(in);
        }
    }
}
