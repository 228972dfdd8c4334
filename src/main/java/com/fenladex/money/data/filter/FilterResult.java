package com.fenladex.money.data.filter;

import kotlin.jvm.internal.Intrinsics;

import com.fenladex.money.data.dao.Transaction;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A filter with an HTML description. It matches when every added filter and the type filter
 * match. The description is the added summaries followed by summary, one per line.
 */
public final class FilterResult implements TransactionFilter {
    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        private Companion() {}

        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }

        public final String getTypeName() {
            return typeName;
        }
    }

    private static String typeName = "filterResult";

    private final LinkedList<TransactionFilter> filters;
    private final LinkedList<String> summaries;
    private TransactionFilter typeFilter;
    private String summary;

    /**
     * Starts with no filters and a type filter that lets everything through.
     */
    public FilterResult() {
        filters = new LinkedList<TransactionFilter>();
        summaries = new LinkedList<String>();
        typeFilter = AllowAllFilter.getInstance();
        summary = "";
    }

    /**
     * Reads "filters", "typeFilter", "summaries" and "summary"; a missing key throws
     * JSONException. Child filters are decoded through TransactionFilterCodec.
     */
    public FilterResult(JSONObject jsonObject) throws JSONException {
        this();
        Intrinsics.checkParameterIsNotNull(jsonObject, "jsonObject");
        JSONArray filtersJson = jsonObject.getJSONArray("filters");
        for (int i = 0; i < filtersJson.length(); i++) {
            filters.add(decodeChild(filtersJson.getJSONObject(i)));
        }
        typeFilter = decodeChild(jsonObject.getJSONObject("typeFilter"));
        JSONArray summariesJson = jsonObject.getJSONArray("summaries");
        for (int i = 0; i < summariesJson.length(); i++) {
            summaries.add(summariesJson.getString(i));
        }
        summary = jsonObject.getString("summary");
    }

    private static TransactionFilter decodeChild(JSONObject json) throws JSONException {
        TransactionFilter filter = TransactionFilterCodec.INSTANCE.fromJson(json);
        if (filter == null) {
            throw new JSONException("Unknown filter: " + json);
        }
        return filter;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject r = new JSONObject();
        r.put("type", Companion.getTypeName());

        JSONArray filtersJson = new JSONArray();
        for (TransactionFilter f : filters) {
            filtersJson.put(f.toJson());
        }
        r.put("filters", filtersJson);
        r.put("typeFilter", typeFilter.toJson());
        JSONArray summariesJson = new JSONArray();
        for (String s : summaries) {
            summariesJson.put(s);
        }
        r.put("summaries", summariesJson);
        r.put("summary", summary);

        return r;
    }

    public final void addFilter(TransactionFilter filter) {
        Intrinsics.checkParameterIsNotNull(filter, "filter");
        filters.add(filter);
    }

    public final void addSummary(String summary) {
        Intrinsics.checkParameterIsNotNull(summary, "summary");
        summaries.add(summary);
    }

    public final TransactionFilter getTypeFilter() {
        return typeFilter;
    }

    public final void setTypeFilter(TransactionFilter typeFilter) {
        Intrinsics.checkParameterIsNotNull(typeFilter, "typeFilter");
        this.typeFilter = typeFilter;
    }

    public final String getSummary() {
        return summary;
    }

    public final void setSummary(String summary) {
        Intrinsics.checkParameterIsNotNull(summary, "summary");
        this.summary = summary;
    }

    /**
     * Blank parts are left out, so an account summary "" and a category summary "Food" give
     * just "Food".
     */
    public final String getDescription() {
        StringBuilder builder = new StringBuilder();
        for (String s : summaries) {
            appendLine(builder, s);
        }
        appendLine(builder, summary);
        return builder.toString();
    }

    private static void appendLine(StringBuilder builder, String part) {
        if (part.trim().isEmpty()) {
            return;
        }
        if (builder.length() > 0) {
            builder.append("<br/>");
        }
        builder.append(part);
    }

    /**
     * Returns a new filter narrowed by filter, whose description ends with description. This one
     * is left as it is.
     */
    public final FilterResult append(TransactionFilter filter, String description) {
        Intrinsics.checkParameterIsNotNull(filter, "filter");
        Intrinsics.checkParameterIsNotNull(description, "description");
        FilterResult result = new FilterResult();
        result.filters.addAll(filters);
        result.filters.add(filter);
        result.typeFilter = typeFilter;
        result.summaries.add(getDescription());
        result.summary = description;
        return result;
    }

    @Override
    public boolean matches(Transaction transaction) {
        Intrinsics.checkParameterIsNotNull(transaction, "transaction");
        // Stops at the first filter that rejects the transaction; the type filter is checked last.
        for (TransactionFilter f : filters) {
            if (!f.matches(transaction)) {
                return false;
            }
        }
        return typeFilter.matches(transaction);
    }
}
