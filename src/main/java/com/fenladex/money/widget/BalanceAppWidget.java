/*
 * Keeps balance widgets current by starting BalanceWidgetUpdateService. The first onUpdate on an
 * instance registers it as the database callback, so later database notifications arrive in
 * execute() and are posted to a Handler before the service starts. The static registeredCallback
 * keeps one provider instance registered at a time, and onDisabled drops it. A broadcast carrying
 * the widget-ids extra is routed into onUpdate as well.
 */
package com.fenladex.money.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import kotlin.jvm.internal.Intrinsics;

import com.fenladex.money.app.MoneyApp;
import com.fenladex.money.data.Callback;
import com.fenladex.money.ui.RequestCodes;

public final class BalanceAppWidget extends AppWidgetProvider implements Callback {
    /**
     * Shared by all instances; holds the provider currently subscribed to the database, or null.
     */
    private static Callback registeredCallback;
    private Handler handler;
    private Context appContext;

    /**
     * Runs the service start on the thread whose Looper the handler captured in onUpdate, whatever
     * thread calls execute().
     */
    private void postRefresh() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                startUpdateService();
            }
        });
    }

    private void startUpdateService() {
        Context context = appContext;
        // appContext is set only in the first onUpdate, so reaching here before that throws a
        // NullPointerException.
        if (context == null) {
            Intrinsics.throwNpe();
        }
        context.startService(new Intent(appContext, BalanceWidgetUpdateService.class));
    }

    @Override
    public void execute() {
        postRefresh();
    }

    @Override
    public void onDisabled(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        if (registeredCallback != null) {
            MoneyApp.getInstance().getDatabase().removeCallback(registeredCallback);
            registeredCallback = null;
        }
        super.onDisabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        super.onReceive(context, intent);
        // After the standard dispatch, an intent with the widget-ids extra refreshes those ids
        // directly; a missing ids array fails the non-null check.
        if ((intent != null ? intent.hasExtra(RequestCodes.INSTANCE.getWidgetIdsKey()) : false)) {
            if (intent == null) {
                Intrinsics.throwNpe();
            }
            int[] ids = intent.getExtras().getIntArray(RequestCodes.INSTANCE.getWidgetIdsKey());
            AppWidgetManager instance = AppWidgetManager.getInstance(context);
            Intrinsics.checkExpressionValueIsNotNull(instance, "AppWidgetManager.getInstance(context)");
            Intrinsics.checkExpressionValueIsNotNull(ids, "ids");
            onUpdate(context, instance, ids);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(appWidgetManager, "appWidgetManager");
        // The ids are only null-checked, and the service is started without them.
        Intrinsics.checkParameterIsNotNull(appWidgetIds, "appWidgetIds");
        // Only the first onUpdate on this instance registers the callback, replacing any earlier
        // instance's registration, and creates the handler. Later calls just start the service.
        if (handler == null) {
            MoneyApp myApp = MoneyApp.getInstance();
            if (registeredCallback != null) {
                myApp.getDatabase().removeCallback(registeredCallback);
            }
            myApp.getDatabase().addCallback(this);
            registeredCallback = this;
            this.handler = new Handler();
            this.appContext = context;
        }
        startUpdateService();
    }

}
