/*
 * Entry screen that works out which navigation section to open, from a named extra or else from
 * the intent action. On first start it hands off to the first-start screen. Otherwise it
 * subscribes to the startup service's data preparation. When that completes, it sends an update
 * broadcast to any balance widgets, opens the main screen at the resolved section and finishes. A
 * preparation error shows its message, and the splash stays open.
 */
package com.fenladex.money.ui.activity;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import com.fenladex.money.R;
import com.fenladex.money.app.MoneyApp;
import com.fenladex.money.ui.NavigationSection;
import com.fenladex.money.ui.RequestCodes;
import com.fenladex.money.widget.BalanceAppWidget;

import rx.Subscription;

public final class SplashActivity extends SimpleActivity {

    private NavigationSection screen;

    public static final Launcher launcher = new Launcher(null);

    public SplashActivity() {
        super("SplashActivity");
    }

    public final static class Launcher {
        private Launcher() {
        }

        public Launcher(DefaultConstructorMarker marker) {
            this();
        }

        // section falls back to null when bit 2 of the mask is set
        public static Intent createIntentWithDefaults(Launcher launcher, Context context, NavigationSection section,
                                                      int mask, Object superCall) {
            // A non-null `superCall` is rejected; for example, mask 2 with any section yields an
            // intent carrying no screen extra.
            if (superCall != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: createIntent");
            }
            return launcher.createIntent(context, (mask & 2) != 0 ? null : section);
        }

        public final Intent createIntent(Context context, NavigationSection section) {
            Intrinsics.checkParameterIsNotNull(context, "context");

            Intent res = new Intent(context, SplashActivity.class);
            if (section != null) {
                // The enum name is stored so resolveScreen can map it back through
                // NavigationSection.finder.fromName.
                res.putExtra(RequestCodes.INSTANCE.getScreenKey(), section.name());
            }
            return res;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // `screen` is resolved from the launching intent before the base setup runs; it stays null
        // if neither source names a section.
        resolveScreen();

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        if (MoneyApp.getInstance().getAppPreferences().isFirstStart()) {
            openFirstStart();
        } else {
            // Item emissions are ignored; only completion opens the main screen. The subscription
            // is added to the base activity's subscription collection.
            Subscription subscription = getDataProvider().getStartupService()
                    .prepareData()
                    .subscribe(NoOpAction.instance,
                            new rx.functions.Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    showError(throwable.getMessage(), null);
                                }
                            },
                            new rx.functions.Action0() {
                                @Override
                                public void call() {
                                    onSplashComplete(SplashActivity.this);
                                }
                            });

            getSubscriptions().add(subscription);
        }
    }

    public static final void onSplashComplete(SplashActivity activity) {
        activity.openMainAndFinish();
    }

    private void resolveScreen() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            if ((bundle.containsKey(RequestCodes.INSTANCE.getScreenKey()))) {
                screen = NavigationSection.finder.fromName(bundle.getString(RequestCodes.INSTANCE.getScreenKey()));
            }
        }
        // If the extra is missing or names no known section, the intent action is tried as a
        // section name.
        if (screen == null) {
            String action = intent.getAction();
            NavigationSection newSection = NavigationSection.finder.fromName(action);
            if (newSection != null) {
                screen = newSection;
            }
        }
    }

    private void openMainAndFinish() {
        requestWidgetUpdate();

        // `screen` may be null here, so the main screen gets no particular section.
        MainActivity.Companion.start(this, screen);
        finish();
    }

    private void requestWidgetUpdate() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        ComponentName name = new ComponentName(this, BalanceAppWidget.class);
        int[] ids = appWidgetManager.getAppWidgetIds(name);
        boolean noWidgets = ids.length == 0;
        // The broadcast is sent only when at least one balance widget is placed, and it carries
        // all of their ids.
        if (!noWidgets) {
            // this broadcast perform widget update
            Intent updateWidgetIntent = new Intent(this, BalanceAppWidget.class);
            updateWidgetIntent.putExtra(RequestCodes.INSTANCE.getWidgetIdsKey(), ids);
            updateWidgetIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            sendBroadcast(updateWidgetIntent);
        }
    }

    private void openFirstStart() {
        FirstStartActivity.Companion.launch(this);
        // Finishing removes the splash, so back from the next screen does not return here.
        finish();
    }

}
