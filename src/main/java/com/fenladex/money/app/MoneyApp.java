/*
 * Android application object that keeps one global instance and the app-wide service objects.
 * onCreate stores the instance in a static field through Companion and then forces the analytics
 * tracker to be built; onTerminate drops the database and clears that field again. Preferences,
 * sync manager, currency repository, alarm scheduler and tracker are each built on their first
 * getter call by a Lazy wrapping one of the inner factory classes, so later calls return the same
 * object. Database and data session are cached in plain fields instead, and the data session is
 * read from preferences until clearDataSession resets it.
 */
package com.fenladex.money.app;

import android.app.Application;
import android.content.Context;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.Lazy;
import kotlin.reflect.KProperty;

import com.fenladex.money.data.DataManager;
import com.fenladex.money.data.MoneyAppPreferences;
import com.fenladex.money.data.currency.CurrencyRepository;
import com.fenladex.money.data.period.PeriodSpec;
import com.fenladex.money.scheduler.TransactionAlarmScheduler;
import com.fenladex.money.sync.SyncManager;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * Application class for Money App.
 * Stores settings objects and also application instance for global access
 */
public final class MoneyApp extends Application {

    /**
     * Holds the static access helpers; its constructor ignores its marker argument.
     */
    public static final Companion Companion = new Companion(null);

    // Property references of the lazily initialized members, in getter order
    private static final KProperty[] delegatedProperties = {
            Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(MoneyApp.class), "appPreferences",
                    "getAppPreferences()Lcom/fenladex/money/data/MoneyAppPreferences;")),
            Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(MoneyApp.class), "syncManager",
                    "getSyncManager()Lcom/fenladex/money/sync/SyncManager;")),
            Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(MoneyApp.class), "currencyManager",
                    "getCurrencyManager()Lcom/fenladex/money/data/currency/CurrencyRepository;")),
            Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(MoneyApp.class), "scheduler",
                    "getScheduler()Lcom/fenladex/money/scheduler/TransactionAlarmScheduler;")),
            Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(MoneyApp.class), "tracker",
                    "getTracker()Lcom/google/android/gms/analytics/Tracker;"))};

    /**
     * Called through Companion.storeInstance with this from onCreate and with null from
     * onTerminate.
     */
    public static final void setInstance(MoneyApp app) {
        instance = app;
    }

    /**
     * Returns null before onCreate has run or after onTerminate; Companion.getApp throws in that
     * case instead.
     */
    public final static MoneyApp getInstance() {
        return instance;
    }

    private static MoneyApp instance;

    // region Settings
    private final Lazy appPreferencesDelegate = kotlin.LazyKt.lazy(new AppPreferencesFactory());

    /**
     * The first call builds the preferences through AppPreferencesFactory; LazyKt.lazy in its
     * default mode synchronizes, so concurrent first calls still share one object.
     */
    public final MoneyAppPreferences getAppPreferences() {
        Lazy delegate = appPreferencesDelegate;
        KProperty property = delegatedProperties[0];
        return (MoneyAppPreferences) delegate.getValue();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installing MultiDex here runs before onCreate, so classes from secondary dex files can
        // already be loaded by onCreate and everything after it.
        android.support.multidex.MultiDex.install(this);
    }

    private final Lazy syncManagerDelegate = kotlin.LazyKt.lazy(new SyncManagerFactory());

    /**
     * Building the sync manager calls getAppPreferences, so the first call here also creates the
     * preferences if they don't exist yet.
     */
    public final SyncManager getSyncManager() {
        Lazy delegate = syncManagerDelegate;
        KProperty property = delegatedProperties[1];
        return (SyncManager) delegate.getValue();
    }

    private final Lazy currencyManagerDelegate = kotlin.LazyKt.lazy(new CurrencyManagerFactory());

    public final CurrencyRepository getCurrencyManager() {
        Lazy delegate = currencyManagerDelegate;
        KProperty property = delegatedProperties[2];
        return (CurrencyRepository) delegate.getValue();
    }

    private final Lazy schedulerDelegate = kotlin.LazyKt.lazy(new SchedulerFactory());

    public final TransactionAlarmScheduler getScheduler() {
        Lazy delegate = schedulerDelegate;
        KProperty property = delegatedProperties[3];
        return (TransactionAlarmScheduler) delegate.getValue();
    }

    // endregion

    // region Database

    private DataManager database;

    /**
     * Creates the DataManager, passing null, on the first call and keeps it; after onTerminate
     * sets the field to null, the next call builds a fresh one.
     */
    public final DataManager getDatabase() {
        if (database == null) {
            database = new DataManager(null);
        }
        DataManager dataManager = database;
        if (dataManager == null) {
            Intrinsics.throwNpe();
        }
        return dataManager;
    }

    // endregion

    // region Current data session

    private PeriodSpec cachedDataSession;

    /**
     * The period spec is read from preferences once and cached; if preferences return null,
     * nothing is cached and throwNpe raises a NullPointerException.
     */
    public final PeriodSpec getDataSession() {
        if (cachedDataSession == null) {
            cachedDataSession = getAppPreferences().getPeriodSpec();
        }
        PeriodSpec spec = cachedDataSession;
        if (spec == null) {
            Intrinsics.throwNpe();
        }
        return spec;
    }

    // endregion

    private final Lazy trackerDelegate = kotlin.LazyKt.lazy(new TrackerFactory());

    public final Tracker getTracker() {
        Lazy delegate = trackerDelegate;
        KProperty property = delegatedProperties[4];
        return (Tracker) delegate.getValue();
    }

    /**
     * The next getDataSession call reads the period spec from preferences again, so a changed
     * setting takes effect.
     */
    public final void clearDataSession() {
        cachedDataSession = null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The instance is stored first, so anything reached while the tracker is built can already
        // get it through Companion.getApp.
        MoneyApp.Companion.storeInstance(this);
        // Builds the tracker at startup so its exception reporting is active from launch rather
        // than from first use.
        getTracker();
    }

    @Override
    public void onTerminate() {
        // Both the database and the global instance are released before the platform's own
        // teardown.
        database = null;
        MoneyApp.Companion.storeInstance(null);
        super.onTerminate();
    }

    /**
     * Each factory's invoke builds its object with MoneyApp.this as the context and is called by
     * its Lazy only on first access.
     */
    private final class AppPreferencesFactory extends Lambda implements kotlin.jvm.functions.Function0 {

        AppPreferencesFactory() {
            super(0);
        }

        @Override
        public Object invoke() {
            return createAppPreferences();
        }

        public final MoneyAppPreferences createAppPreferences() {
            return new MoneyAppPreferences(MoneyApp.this);
        }
    }

    private final class SyncManagerFactory extends Lambda implements kotlin.jvm.functions.Function0 {

        SyncManagerFactory() {
            super(0);
        }

        @Override
        public Object invoke() {
            return createSyncManager();
        }

        public final SyncManager createSyncManager() {
            return new SyncManager(MoneyApp.this, MoneyApp.this.getAppPreferences());
        }
    }

    private final class CurrencyManagerFactory extends Lambda implements kotlin.jvm.functions.Function0 {

        CurrencyManagerFactory() {
            super(0);
        }

        @Override
        public Object invoke() {
            return createCurrencyManager();
        }

        public final CurrencyRepository createCurrencyManager() {
            return new CurrencyRepository(MoneyApp.this);
        }
    }

    private final class SchedulerFactory extends Lambda implements kotlin.jvm.functions.Function0 {

        SchedulerFactory() {
            super(0);
        }

        @Override
        public Object invoke() {
            return createScheduler();
        }

        public final TransactionAlarmScheduler createScheduler() {
            return new TransactionAlarmScheduler(MoneyApp.this);
        }
    }

    private final class TrackerFactory extends Lambda implements kotlin.jvm.functions.Function0 {

        TrackerFactory() {
            super(0);
        }

        @Override
        public Object invoke() {
            return createTracker();
        }

        public final Tracker createTracker() {
            GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(MoneyApp.this);
            // Tracker settings come from the global_tracker XML resource, then exception
            // reporting, advertising id collection and automatic activity tracking are switched
            // on.
            Tracker tracker = googleAnalytics.newTracker(com.fenladex.money.R.xml.global_tracker);
            tracker.enableExceptionReporting(true);
            tracker.enableAdvertisingIdCollection(true);
            tracker.enableAutoActivityTracking(true);
            return tracker;
        }
    }

    public static final class Companion {

        // region Instance

        public Companion(DefaultConstructorMarker marker) {
        }

        /**
         * Private to Companion, but the enclosing MoneyApp may call it, and it does so only from
         * onCreate and onTerminate.
         */
        private final void storeInstance(MoneyApp app) {
            MoneyApp.setInstance(app);
        }

        private final MoneyApp currentInstance() {
            return MoneyApp.getInstance();
        }

        /**
         * Throws a NullPointerException instead of returning null when no instance is stored, i.e.
         * before onCreate or after onTerminate.
         */
        public final MoneyApp getApp() {
            MoneyApp app = currentInstance();
            if (app == null) {
                Intrinsics.throwNpe();
            }
            return app;
        }

        // endregion
    }
}
