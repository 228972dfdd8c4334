/*
 * Inflates the reports screen and wires four rows to report screens. Each click goes through a
 * static on...Click helper to a private method. The balance report starts from the host Activity
 * context. The categories, tags and single-category reports start from this fragment with codes
 * from RequestCodes. The single-category report first shows a ChooseCategoryFragment dialog, and
 * its callback passes the picked category on to openCategoryReport. refresh does nothing because
 * the screen holds only fixed entry rows.
 */
package com.fenladex.money.ui.fragment;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import kotlin.jvm.internal.Intrinsics;
import kotlin.Pair;

import com.fenladex.money.R;
import com.fenladex.money.data.dao.Category;
import com.fenladex.money.data.dao.Subcategory;
import com.fenladex.money.ui.RequestCodes;
import com.fenladex.money.ui.activity.BalanceReportActivity;
import com.fenladex.money.ui.activity.CategoriesReportActivity;
import com.fenladex.money.ui.activity.CategoryReportActivity;
import com.fenladex.money.ui.activity.TagsReportActivity;

public final class ReportsFragment extends MainActivityFragment {

    /**
     * Shared factory. newInstance only calls the no-argument constructor, so the fragment gets no
     * arguments bundle.
     */
    public static final Factory factory = new Factory(null);


    /**
     * The static helpers are the entry points the click listeners and the picker callback use.
     * Each one forwards to one private method of the fragment it is given.
     */
    public static final void onBalanceClick(ReportsFragment fragment) {
        fragment.openBalanceReport();
    }

    public static final void onCategoriesClick(ReportsFragment fragment) {
        fragment.openCategoriesReport();
    }

    public static final void onCategoryClick(ReportsFragment fragment) {
        fragment.showCategoryPicker();
    }

    public static final void onCategoryPicked(ReportsFragment fragment, Category category) {
        fragment.openCategoryReport(category);
    }

    public static final void onTagsClick(ReportsFragment fragment) {
        fragment.openTagsReport();
    }

    private final void openBalanceReport() {
        BalanceReportActivity.BalanceReportLauncher launcher = BalanceReportActivity.BalanceReportLauncher;
        Context activity = this.getActivity();
        // Throws IllegalStateException if getActivity() returns null, for example when a click
        // arrives while the fragment is detached.
        Intrinsics.checkExpressionValueIsNotNull(activity, "activity");
        launcher.start(activity);
    }

    private final void openCategoriesReport() {
        // Unlike the balance report, this passes the fragment itself and a request code rather
        // than a Context.
        CategoriesReportActivity.Companion.start(this,
                RequestCodes.INSTANCE.categoriesReportRequestCode());
    }

    private final void openTagsReport() {
        // The tags report goes through startForResult with its own request code, not through
        // start.
        TagsReportActivity.Companion.startForResult(this, RequestCodes.INSTANCE.getTagsReportRequestCode());
    }

    private final void openCategoryReport(Category category) {
        CategoryReportActivity.Companion launcher =
                CategoryReportActivity.Companion;
        Fragment fragment = this;
        int requestCode = RequestCodes.INSTANCE.categoryReportRequestCode();
        // The category id is boxed and may be null. A null id throws NullPointerException here,
        // before the launcher is reached.
        Number id = category.getId();
        if (id == null) {
            Intrinsics.throwNpe();
        }
        long id2 = id.longValue();
        String name = category.getName();
        // The name and type are passed on exactly as the Category holds them.
        launcher.start(fragment, requestCode, id2, name, category.getType());
    }

    private final void showCategoryPicker() {

        // Adapter for Kotlin's Function1. The generic invoke casts its argument to Pair, runs the
        // typed invoke and returns Unit.
        class CategoryPickerCallback extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
            CategoryPickerCallback() {
                super(1);
            }

            @Override
            public Object invoke(Object o) {
                invoke((Pair) o);
                return kotlin.Unit.INSTANCE;
            }

            public final void invoke(Pair<? extends Category, ? extends Subcategory> item) {
                Intrinsics.checkParameterIsNotNull(item, "item");
                // Only the pair's first element, the category, is used. The subcategory is
                // dropped.
                onCategoryPicked(ReportsFragment.this, item.getFirst());
            }
        }

        ChooseCategoryFragment.Companion chooser = ChooseCategoryFragment.Companion;
        kotlin.jvm.functions.Function1 callback = new CategoryPickerCallback();
        // The picker is shown on this fragment's FragmentManager under the tag "dialog". The false
        // flag is passed through unchanged to newInstance.
        chooser.newInstance(false, callback).show(this.getFragmentManager(), "dialog");
    }

    @Override
    public void refresh() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkParameterIsNotNull(inflater, "inflater");
        // attachToRoot is false: the container only supplies layout parameters, and the framework
        // attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_reports, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkParameterIsNotNull(view, "view");
        super.onViewCreated(view, savedInstanceState);
        // Each id must exist in fragment_reports. If findViewById returned null, setting the
        // listener would throw NullPointerException.
        view.findViewById(R.id.categories_report).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                ReportsFragment.onCategoriesClick(ReportsFragment.this);
            }
        });
        view.findViewById(R.id.balance_report).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                ReportsFragment.onBalanceClick(ReportsFragment.this);
            }
        });
        view.findViewById(R.id.tags_report).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                ReportsFragment.onTagsClick(ReportsFragment.this);
            }
        });
        view.findViewById(R.id.category_report).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                ReportsFragment.onCategoryClick(ReportsFragment.this);
            }
        });
    }

    /**
     * Creates ReportsFragment instances. The only public way to build a Factory is the marker
     * constructor below.
     */
    public static final class Factory {

        private Factory() {
        }

        public final ReportsFragment newInstance() {
            return new ReportsFragment();
        }

        /**
         * Used by the static field with a null marker. The marker is ignored and construction
         * delegates to the private constructor.
         */
        public Factory(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }

    }
}
