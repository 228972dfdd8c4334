/*
 * Converts the money entities to and from org.json objects, with one writer and one parser per
 * entity type. Writers put each field under a fixed key and nest children: plans carry their
 * dependencies, categories their subcategories, and transactions and patterns their tag names.
 * Parsers read the same keys with lenient opt getters, so absent keys give 0, false, an empty
 * string, NaN or the current time instead of errors. Nullable fields go through the three OrNull
 * helpers so they stay null. No parser rebuilds a nested list, so children must be parsed one by
 * one with their own methods.
 */
package com.fenladex.money.data;

import com.fenladex.money.data.dao.Account;
import com.fenladex.money.data.dao.BudgetPlan;
import com.fenladex.money.data.dao.BudgetPlanDependency;
import com.fenladex.money.data.dao.Category;
import com.fenladex.money.data.dao.CurrencyRate;
import com.fenladex.money.data.dao.Debt;
import com.fenladex.money.data.dao.DebtNote;
import com.fenladex.money.data.dao.PatternTag;
import com.fenladex.money.data.dao.Subcategory;
import com.fenladex.money.data.dao.SyncLog;
import com.fenladex.money.data.dao.Transaction;
import com.fenladex.money.data.dao.TransactionPattern;
import com.fenladex.money.data.dao.TransactionTag;
import com.fenladex.money.data.dao.Trash;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonMapper {
    /**
     * A missing name, currency or color becomes an empty string, a missing id 0 and a missing
     * deleted false, while synced and globalId stay null when absent so they can be told apart
     * from real values.
     */
    public Account parseAccount(JSONObject json) {
        Account a = new Account();
        a.setId(json.optLong("id"));
        a.setName(json.optString("name"));
        a.setDeleted(json.optBoolean("deleted"));
        a.setCurrencyCode(json.optString("currencyCode"));
        a.setColor(json.optString("color"));
        a.setType(json.optInt("type", 0));
        a.setSkipInBalance(json.optBoolean("skipInBalance", false));
        a.setCustomOrder(json.optInt("customOrder", 0));
        a.setSynced(optBooleanOrNull(json, "synced"));
        a.setGlobalId(optLongOrNull(json, "globalId"));
        return a;
    }

    /**
     * org.json removes a key whose value is null, so a null getter such as an unset globalId
     * leaves the key out, and the OrNull reads in parseAccount turn that absence back into null.
     */
    public JSONObject accountToJson(Account a) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("id", a.getId());
        json.put("name", a.getName());
        json.put("deleted", a.getDeleted());
        json.put("currencyCode", a.getCurrencyCode());
        json.put("color", a.getColor());
        json.put("type", a.getType());
        json.put("skipInBalance", a.getSkipInBalance());
        json.put("customOrder", a.getCustomOrder());
        json.put("synced", a.getSynced());
        json.put("globalId", a.getGlobalId());

        return json;
    }

    /**
     * Start and finish are written as epoch milliseconds and must be non-null. parseBudgetPlan
     * does not read the dependencies array back, so each entry has to be restored with
     * parseDependency.
     */
    public JSONObject budgetPlanToJson(BudgetPlan plan) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("name", plan.getName());
        json.put("start", plan.getStart().getTime());
        json.put("finish", plan.getFinish().getTime());
        json.put("limit", plan.getLimit());
        json.put("type", plan.getType());
        json.put("next", plan.getNext());
        json.put("synced", plan.getSynced());
        json.put("globalId", plan.getGlobalId());

        JSONArray array = new JSONArray();
        List<BudgetPlanDependency> deps = plan.getDependencies();
        for (BudgetPlanDependency dep : deps) {
            array.put(dependencyToJson(dep));
        }
        json.put("dependencies", array);
        return json;
    }

    public JSONObject dependencyToJson(BudgetPlanDependency dep) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("refType", dep.getRefType());
        // The reference id goes under the shorter key ref, which parseDependency reads back as a
        // string.
        json.put("ref", dep.getRefId());
        return json;
    }

    public JSONObject categoryToJson(Category category) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("id", category.getId());
        json.put("type", category.getType());
        json.put("name", category.getName());
        json.put("icon", category.getIcon());
        json.put("deleted", category.getDeleted());
        json.put("synced", category.getSynced());
        json.put("globalId", category.getGlobalId());

        // Each subcategory is nested whole through subcategoryToJson; parseCategory ignores this
        // array and leaves it to parseSubcategory.
        JSONArray subcats = new JSONArray();
        List<Subcategory> list = category.getSubcategories();
        for (Subcategory sc : list) {
            subcats.put(subcategoryToJson(sc));
        }
        json.put("subcategories", subcats);
        return json;
    }


    /**
     * Keeps only the date, the currency pair and the rate. The date must be non-null, and a NaN or
     * infinite rate makes org.json throw JSONException.
     */
    public JSONObject currencyRateToJson(CurrencyRate rate) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("date", rate.getDate().getTime());
        json.put("source", rate.getSourceCurrencyCode());
        json.put("dest", rate.getDestCurrencyCode());
        json.put("rate", rate.getRate());

        return json;
    }

    public JSONObject debtToJson(Debt debt) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("id", debt.getId());
        json.put("name", debt.getName());
        json.put("phone", debt.getPhone());
        json.put("contact", debt.getContactId());
        // The till date is stored under the key date and must be non-null, while start is written
        // only when set, so parseDebt can leave it unset.
        json.put("date", debt.getTill().getTime());
        json.put("account", debt.getAccountId());
        json.put("finished", debt.getFinished());
        if (debt.getStart() != null) {
            json.put("start", debt.getStart().getTime());
        }
        json.put("synced", debt.getSynced());
        json.put("globalId", debt.getGlobalId());

        return json;
    }

    public JSONObject debtNoteToJson(DebtNote note) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("id", note.getId());
        json.put("debtId", note.getDebtId());
        json.put("text", note.getText());
        // A missing note date is put as null, which drops the key; parseDebtNote then uses the
        // current time, so such a note comes back dated at the moment of parsing.
        json.put("date", note.getDate() != null ? note.getDate().getTime() : null);
        json.put("synced", note.getSynced());
        json.put("globalId", note.getGlobalId());

        return json;
    }

    public JSONObject subcategoryToJson(Subcategory sub) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("id", sub.getId());
        json.put("name", sub.getName());
        json.put("deleted", sub.getDeleted());
        json.put("synced", sub.getSynced());
        json.put("globalId", sub.getGlobalId());

        return json;
    }

    public JSONObject syncLogToJson(SyncLog log) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("type", log.getType());
        json.put("globalId", log.getGlobalId());

        return json;
    }

    public JSONObject transactionToJson(Transaction tr) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("type", tr.getType());
        json.put("date", tr.getDate().getTime());
        json.put("comment", tr.getComment());
        json.put("ref", tr.getRef());
        json.put("status", tr.getStatus());
        json.put("account", tr.getSourceAccountId());
        // A NaN amount, which parseTransaction produces when the key is absent, makes put throw
        // JSONException on the way back out.
        json.put("amount", tr.getAmount());
        json.put("category", tr.getCategoryId());
        json.put("subcategory", tr.getSubcategoryId());
        json.put("destAccount", tr.getDestAccountId());
        json.put("destAmount", tr.getDestAmount());
        json.put("synced", tr.getSynced());
        json.put("globalId", tr.getGlobalId());

        // Tags are written by name only and parseTransaction does not read them, so restoring them
        // needs a lookup by name; every TransactionTag must have a non-null tag.
        JSONArray tags = new JSONArray();
        List<TransactionTag> list = tr.getTags();
        for (TransactionTag t : list) {
            tags.put(t.getTag().getName());
        }
        json.put("tags", tags);

        return json;
    }

    public JSONObject patternToJson(TransactionPattern pattern) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("name", pattern.getName());
        json.put("type", pattern.getType());
        json.put("comment", pattern.getComment());
        json.put("account", pattern.getSourceAccountId());
        json.put("amount", pattern.getAmount());
        json.put("category", pattern.getCategoryId());
        json.put("subcategory", pattern.getSubcategoryId());
        json.put("destAccount", pattern.getDestAccountId());
        json.put("destAmount", pattern.getDestAmount());
        json.put("synced", pattern.getSynced());
        json.put("globalId", pattern.getGlobalId());

        // Exports tags by name only, as transactionToJson does; patterns carry no date, ref or
        // status.
        JSONArray tags = new JSONArray();
        List<PatternTag> list = pattern.getTags();
        for (PatternTag t : list) {
            tags.put(t.getTag().getName());
        }
        json.put("tags", tags);

        return json;
    }

    public JSONObject trashToJson(Trash trash) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("type", trash.getType());
        json.put("globalId", trash.getGlobalId());

        return json;
    }

    public BudgetPlan parseBudgetPlan(JSONObject json) {
        BudgetPlan plan = new BudgetPlan();

        plan.setName(json.optString("name"));
        // A missing start or finish becomes the moment of parsing instead of failing.
        plan.setStart(new Date(json.optLong("start", System.currentTimeMillis())));
        plan.setFinish(new Date(json.optLong("finish", System.currentTimeMillis())));
        // An absent limit leaves the plan's own default in place.
        if (json.has("limit")) {
            plan.setLimit(json.optDouble("limit"));
        }
        plan.setType(json.optInt("type", 0));
        plan.setNext(optLongOrNull(json, "next"));
        plan.setSynced(optBooleanOrNull(json, "synced"));
        plan.setGlobalId(optLongOrNull(json, "globalId"));

        return plan;
    }

    public BudgetPlanDependency parseDependency(JSONObject json) {
        BudgetPlanDependency dep = new BudgetPlanDependency();
        // A missing refType gives 0 and a missing ref an empty string.
        dep.setRefType(json.optInt("refType"));
        dep.setRefId(json.optString("ref"));
        return dep;
    }

    public Category parseCategory(JSONObject json) {
        Category c = new Category();
        c.setId(json.optLong("id"));
        c.setType(json.optInt("type"));
        c.setName(json.optString("name"));
        // Unlike InitialDataLoader, a missing icon here becomes an empty string, not null.
        c.setIcon(json.optString("icon"));
        c.setDeleted(json.optBoolean("deleted"));
        c.setSynced(optBooleanOrNull(json, "synced"));
        c.setGlobalId(optLongOrNull(json, "globalId"));
        return c;
    }

    public Subcategory parseSubcategory(JSONObject json) {
        Subcategory sc = new Subcategory();
        sc.setId(json.optLong("id"));
        sc.setName(json.optString("name"));
        sc.setDeleted(json.optBoolean("deleted"));
        sc.setSynced(optBooleanOrNull(json, "synced"));
        sc.setGlobalId(optLongOrNull(json, "globalId"));
        return sc;
    }

    public CurrencyRate parseCurrencyRate(JSONObject json) {
        CurrencyRate rate = new CurrencyRate();

        rate.setDate(new Date(json.optLong("date", System.currentTimeMillis())));
        rate.setSourceCurrencyCode(json.optString("source"));
        rate.setDestCurrencyCode(json.optString("dest"));
        // A missing rate parses to NaN, not 0.
        rate.setRate(json.optDouble("rate"));

        return rate;
    }

    public Debt parseDebt(JSONObject json) {
        Debt debt = new Debt();

        debt.setId(json.optLong("id"));
        debt.setName(json.optString("name"));
        debt.setPhone(json.optString("phone"));
        // A missing contact, and below a missing account, parse to 0 rather than null.
        debt.setContactId(json.optLong("contact"));
        // Reads till from the key date, matching debtToJson; when absent it becomes the current
        // time.
        debt.setTill(new Date(json.optLong("date", System.currentTimeMillis())));

        // Read through optLongOrNull, so an absent start leaves the debt's start unset instead of
        // dating it at the epoch.
        Long start = optLongOrNull(json, "start");
        if (start != null) {
            debt.setStart(new Date(start));
        }

        debt.setAccountId(json.optLong("account"));
        debt.setFinished(json.optBoolean("finished", false));
        debt.setSynced(optBooleanOrNull(json, "synced"));
        debt.setGlobalId(optLongOrNull(json, "globalId"));

        return debt;
    }

    public DebtNote parseDebtNote(JSONObject json) {
        DebtNote note = new DebtNote();

        note.setId(json.optLong("id"));
        note.setDebtId(json.optLong("debtId"));
        note.setText(json.optString("text"));
        note.setDate(new Date(json.optLong("date", System.currentTimeMillis())));
        note.setSynced(optBooleanOrNull(json, "synced"));
        note.setGlobalId(optLongOrNull(json, "globalId"));

        return note;
    }

    public Transaction parseTransaction(JSONObject json) {
        Transaction t = new Transaction();

        t.setType(json.optInt("type"));
        t.setDate(new Date(json.optLong("date", System.currentTimeMillis())));
        // The comment defaults to null but ref to an empty string, so a missing comment can be
        // told apart from an empty one.
        t.setComment(json.optString("comment", null));
        t.setRef(json.optString("ref"));
        t.setStatus(json.optInt("status", 0));
        t.setSourceAccountId(json.optLong("account"));
        // An absent amount becomes NaN.
        t.setAmount(json.optDouble("amount"));
        // Category, subcategory, destination account and destAmount stay null when absent instead
        // of turning into 0.
        t.setCategoryId(optLongOrNull(json, "category"));
        t.setSubcategoryId(optLongOrNull(json, "subcategory"));
        t.setDestAccountId(optLongOrNull(json, "destAccount"));
        t.setDestAmount(optDoubleOrNull(json, "destAmount"));
        t.setSynced(optBooleanOrNull(json, "synced"));
        t.setGlobalId(optLongOrNull(json, "globalId"));

        return t;
    }

    public TransactionPattern parsePattern(JSONObject json) {
        TransactionPattern t = new TransactionPattern();

        t.setName(json.optString("name"));
        t.setType(json.optInt("type"));
        t.setComment(json.optString("comment", null));
        t.setSourceAccountId(json.optLong("account"));
        t.setAmount(json.optDouble("amount"));
        t.setCategoryId(optLongOrNull(json, "category"));
        t.setSubcategoryId(optLongOrNull(json, "subcategory"));
        t.setDestAccountId(optLongOrNull(json, "destAccount"));
        t.setDestAmount(optDoubleOrNull(json, "destAmount"));
        t.setSynced(optBooleanOrNull(json, "synced"));
        t.setGlobalId(optLongOrNull(json, "globalId"));

        return t;
    }

    public SyncLog parseSyncLog(JSONObject json) {
        SyncLog log = new SyncLog();

        log.setType(json.optInt("type"));
        // Uses plain optLong, so a missing globalId gives 0 here, unlike the entity parsers that
        // keep it null.
        log.setGlobalId(json.optLong("globalId"));

        return log;
    }

    public Trash parseTrash(JSONObject json) {
        Trash trash = new Trash();
        trash.setType(json.optInt("type"));
        // As in parseSyncLog, a missing globalId becomes 0.
        trash.setGlobalId(json.optLong("globalId"));
        return trash;
    }

    // Returns null when the key is absent.
    public Boolean optBooleanOrNull(JSONObject json, String key) {
        // has is true for an explicit JSON null too, so {"synced": null} yields false, not null; a
        // string such as "true" is coerced to true.
        return json.has(key) ? json.optBoolean(key) : null;
    }

    // Returns null when the key is absent.
    public Double optDoubleOrNull(JSONObject json, String key) {
        // An explicit null or text that is not a number gives NaN rather than null; a numeric
        // string such as "2.5" is coerced to 2.5.
        return json.has(key) ? json.optDouble(key) : null;
    }

    // Returns null when the key is absent.
    public Long optLongOrNull(JSONObject json, String key) {
        // Strings are coerced, so {"globalId": "42"} gives 42, while an explicit null or text that
        // is not a number gives 0.
        return json.has(key) ? json.optLong(key) : null;
    }
}
