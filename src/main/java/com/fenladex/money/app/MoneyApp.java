package com.fenladex.money.app;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import c.d.b.g;
import c.d.b.l;
import c.d.b.m;
import c.d.b.p;
import c.d.b.r;
import c.d_2;
import c.f.e_2;

import com.fenladex.money.data.DataManager;
import com.fenladex.money.data.MoneyAppPreferences;
import com.fenladex.money.data.currency.CurrencyManager;
import com.fenladex.money.data.period.PeriodSpec;
import com.fenladex.money.scheduler.MoneyAppScheduler;
import com.fenladex.money.sync.SyncManager;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * Application class for Money App.
 * Stores settings objects and also application instance for global access
 */
public final class MoneyApp extends Application {

    public static final Companion Companion = new Companion(null);

    // Property references of the lazily initialized members, in getter order
    private static final e_2[] delegatedProperties = {
            (e_2) r.a(new p(r.a(MoneyApp.class), "appPreferences",
                    "getAppPreferences()Lcom/fenladex/money/data/MoneyAppPreferences;")),
            (e_2) r.a(new p(r.a(MoneyApp.class), "syncManager",
                    "getSyncManager()Lcom/fenladex/money/sync/SyncManager;")),
            (e_2) r.a(new p(r.a(MoneyApp.class), "currencyManager",
                    "getCurrencyManager()Lcom/fenladex/money/data/currency/CurrencyManager;")),
            (e_2) r.a(new p(r.a(MoneyApp.class), "scheduler",
                    "getScheduler()Lcom/fenladex/money/scheduler/MoneyAppScheduler;")),
            (e_2) r.a(new p(r.a(MoneyApp.class), "tracker",
                    "getTracker()Lcom/google/android/gms/analytics/Tracker;"))};

    public static final void setInstance(MoneyApp app) {
        instance = app;
    }

    public final static MoneyApp getInstance() {
        return instance;
    }

    private static MoneyApp instance;

    // region Settings
    private final d_2 appPreferencesDelegate = c.e_2.a(new AppPreferencesFactory());

    /**
     * Each getter returns the value held by its delegate; the matching factory below is what
     * builds that value.
     */
    public final MoneyAppPreferences getAppPreferences() {
        d_2 delegate = appPreferencesDelegate;
        e_2 property = delegatedProperties[0];
        return (MoneyAppPreferences) delegate.a();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // This runs before onCreate, so it sees the application before any member here is created.
        android.support.b.a_2.a((Context) this);
    }

    private final d_2 syncManagerDelegate = c.e_2.a(new SyncManagerFactory());

    public final SyncManager getSyncManager() {
        d_2 delegate = syncManagerDelegate;
        e_2 property = delegatedProperties[1];
        return (SyncManager) delegate.a();
    }

    private final d_2 currencyManagerDelegate = c.e_2.a(new CurrencyManagerFactory());

    public final CurrencyManager getCurrencyManager() {
        d_2 delegate = currencyManagerDelegate;
        e_2 property = delegatedProperties[2];
        return (CurrencyManager) delegate.a();
    }

    private final d_2 schedulerDelegate = c.e_2.a(new SchedulerFactory());

    public final MoneyAppScheduler getScheduler() {
        d_2 delegate = schedulerDelegate;
        e_2 property = delegatedProperties[3];
        return (MoneyAppScheduler) delegate.a();
    }

    // endregion

    // region Database

    private DataManager database;

    /**
     * One DataManager is kept and reused until onTerminate drops the reference; the next call
     * after that builds a new one.
     */
    public final DataManager getDatabase() {
        if (database == null) {
            database = new DataManager((SQLiteDatabase) null);
        }
        DataManager dataManager = database;
        if (dataManager == null) {
            l.a();
        }
        return dataManager;
    }

    // endregion

    // region Current data session

    private PeriodSpec cachedDataSession;

    /**
     * The period spec is read from preferences once and cached, so later changes to the stored
     * spec are not seen until clearDataSession() is called.
     */
    public final PeriodSpec getDataSession() {
        if (cachedDataSession == null) {
            cachedDataSession = getAppPreferences().getPeriodSpec();
        }
        PeriodSpec spec = cachedDataSession;
        if (spec == null) {
            l.a();
        }
        return spec;
    }

    // endregion

    private final d_2 trackerDelegate = c.e_2.a(new TrackerFactory());

    public final Tracker getTracker() {
        d_2 delegate = trackerDelegate;
        e_2 property = delegatedProperties[4];
        return (Tracker) delegate.a();
    }

    /**
     * The next getDataSession() call re-reads the period spec from preferences.
     */
    public final void clearDataSession() {
        cachedDataSession = (PeriodSpec) null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The instance is published before anything else is done here, so getApp() is usable by
        // everything that runs after this line.
        MoneyApp.Companion.storeInstance(this);
        // Fetching the tracker at startup builds it now rather than at first use, so exception
        // reporting and automatic activity tracking are on before any activity starts.
        getTracker();
    }

    @Override
    public void onTerminate() {
        // Dropping the database reference and the static instance leaves getInstance() returning
        // null from here on.
        database = (DataManager) null;
        MoneyApp.Companion.storeInstance((MoneyApp) null);
        super.onTerminate();
    }

    private final class AppPreferencesFactory extends m implements c.d.a.a_2 {

        AppPreferencesFactory() {
            super(0);
        }

        @Override
        public Object a() {
            return createAppPreferences();
        }

        public final MoneyAppPreferences createAppPreferences() {
            return new MoneyAppPreferences((Context) MoneyApp.this);
        }
    }

    private final class SyncManagerFactory extends m implements c.d.a.a_2 {

        SyncManagerFactory() {
            super(0);
        }

        @Override
        public Object a() {
            return createSyncManager();
        }

        public final SyncManager createSyncManager() {
            // The sync manager is built with the object returned by getAppPreferences(), so it
            // shares the preferences held by this application.
            return new SyncManager((Context) MoneyApp.this, MoneyApp.this.getAppPreferences());
        }
    }

    private final class CurrencyManagerFactory extends m implements c.d.a.a_2 {

        CurrencyManagerFactory() {
            super(0);
        }

        @Override
        public Object a() {
            return createCurrencyManager();
        }

        public final CurrencyManager createCurrencyManager() {
            return new CurrencyManager((Context) MoneyApp.this);
        }
    }

    private final class SchedulerFactory extends m implements c.d.a.a_2 {

        SchedulerFactory() {
            super(0);
        }

        @Override
        public Object a() {
            return createScheduler();
        }

        public final MoneyAppScheduler createScheduler() {
            return new MoneyAppScheduler((Context) MoneyApp.this);
        }
    }

    private final class TrackerFactory extends m implements c.d.a.a_2 {

        TrackerFactory() {
            super(0);
        }

        @Override
        public Object a() {
            return createTracker();
        }

        public final Tracker createTracker() {
            GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance((Context) MoneyApp.this);
            // Tracker settings come from the global_tracker XML resource. The flags below are
            // applied on top of them.
            Tracker tracker = googleAnalytics.newTracker(com.fenladex.money.R.xml.global_tracker);
            tracker.enableExceptionReporting(true);
            tracker.enableAdvertisingIdCollection(true);
            tracker.enableAutoActivityTracking(true);
            return tracker;
        }
    }

    public static final class Companion {

        // region Instance

        public Companion(g marker) {
        }

        private final void storeInstance(MoneyApp app) {
            MoneyApp.setInstance(app);
        }

        private final MoneyApp currentInstance() {
            return MoneyApp.getInstance();
        }

        /**
         * The stored instance is set in onCreate and cleared in onTerminate. Outside that window
         * it is null, and the branch below is taken.
         */
        public final MoneyApp getApp() {
            MoneyApp app = currentInstance();
            if (app == null) {
                l.a();
            }
            return app;
        }

        // endregion
    }
}
