/*
 * Runs background sync as a start-only Android service around a five-minute polling loop.
 * initialize starts the loop once: syncIfNeeded checks the enabled flag and the frequency-based
 * due time and asks the repository to check for changes, then checkSyncStatus either runs
 * performSync, checks again or waits, and every wait goes through scheduleRetry, which posts
 * syncIfNeeded again. A start request also runs one immediate sync that schedules nothing. State
 * and progress go to the shared SyncStatus, and every Rx subscription is collected so onDestroy
 * can cancel it.
 */
package com.fenladex.money.sync;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import kotlin.jvm.internal.Intrinsics;

import com.fenladex.money.app.MoneyApp;
import com.fenladex.money.data.DataManager;
import com.fenladex.money.data.MoneyAppPreferences;
import com.fenladex.money.data.repository.SyncRepository;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import rx.Subscription;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

/**
 * OS level sync service.
 */
public final class SyncService extends Service {

    /**
     * Values of the sync frequency setting.
     */
    private static final int FREQUENCY_DAILY = 0;

    /**
     * Static holder for the constants and intent helpers; its constructor is private, so this is
     * the only instance.
     */
    public static final Companion Companion = new Companion();

    private static int FREQUENCY_HOURLY = 1;

    private static int FREQUENCY_TEN_MINUTES = 2;

    /**
     * Five minutes, 300,000 ms: the gap scheduleRetry leaves between polling rounds.
     */
    private static long RETRY_DELAY_MS = 5 * 60 * 1000;

    private static long MAX_DELAY_MS = 15 * 60 * 1000;

    /**
     * Matched in onStartCommand; an intent with any other action, or none, only starts the loop.
     */
    private static String ACTION_START_SYNC = "startSync";
    private static String ACTION_STOP_SYNC = "stopSync";

    /**
     * Read at construction because a start request calls performSync before initialize; initialize
     * reads the manager again.
     */
    private SyncManager syncManager = MoneyApp.getInstance().getSyncManager();

    /**
     * Created in onStartCommand before any sync call, so the throwNpe guards below do not fire on
     * that path.
     */
    private CompositeSubscription subscriptions;

    /**
     * Set in initialize before started turns true, so scheduleRetry always finds it; built without
     * a looper, it posts to the main thread where onStartCommand runs.
     */
    private Handler handler;

    /**
     * True from initialize until onDestroy; keeps a second loop from starting and stops retries
     * after destruction.
     */
    private boolean started;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        started = false;
        if (subscriptions != null) {
            subscriptions.unsubscribe();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (subscriptions == null) {
            subscriptions = new CompositeSubscription();
        }
        // Sync first, then initialize starts the loop if needed; if that sync is still active when
        // the loop reaches checkSyncStatus, the loop waits rather than running a second one.
        if (Intrinsics.areEqual(intent.getAction(), Companion.readStartAction())) {
            performSync(true);
            initialize();
        } else if (Intrinsics.areEqual(intent.getAction(), Companion.readStopAction())) {
            // Without a polling loop, the service stops only if no later start request is pending.
            if (started) {
                stopSelf();
            } else {
                stopSelf(startId);
            }
        } else {
            initialize();
        }
        // Not sticky: after the process is killed the service is not recreated until a new start
        // intent arrives.
        return START_NOT_STICKY;
    }

    private DataManager getDataStore() {
        return MoneyApp.getInstance().getDatabase();
    }

    private void initialize() {
        if (!started) {
            syncManager = MoneyApp.getInstance().getSyncManager();
            handler = new Handler();
            started = true;
            syncIfNeeded();
        }
    }

    /**
     * Only a sync from a start request passes true; it schedules no retries, since the loop keeps
     * its own timer and a second timer would double the rounds.
     */
    private void performSync(final boolean fromStartAction) {
        final SyncStatus status = syncManager.getStatus();
        if (status.isActive()) {
            if (!fromStartAction) {
                scheduleRetry();
            }
        } else {
            // Set before subscribing so later isActive checks see it; listeners hear only real
            // state changes.
            status.setState(SyncStatus.Companion.getStateActive());
            Subscription subscription = getDataStore().getSyncRepository().syncWithErrorReporting().subscribe(
                new ProgressAction(status),
                new Action1<Throwable>() {
                    @Override
                    public final void call(Throwable error) {
                        // Reset to idle on failure as well, or every later check would treat the
                        // sync as still running.
                        status.setState(SyncStatus.Companion.getStateIdle());
                        logError(error.getMessage());
                        if (!fromStartAction) {
                            scheduleRetry();
                        }
                    }
                },
                new Action0() {
                    @Override
                    public final void call() {
                        status.setState(SyncStatus.Companion.getStateIdle());
                        // A failed sync does not stamp the time here, so the next due check counts
                        // from the last stamp.
                        updateLastSyncTime();
                        if (!fromStartAction) {
                            scheduleRetry();
                        }
                    }
                });

            CompositeSubscription subscriptions = this.subscriptions;
            if (subscriptions == null) {
                Intrinsics.throwNpe();
            }
            subscriptions.add(subscription);

        }
    }

    private void logError(String text) {
        Tracker t = MoneyApp.getInstance().getTracker();
        t.setScreenName(getClass().getName());
        t.send(new HitBuilders.EventBuilder().
            setCategory("error").
            setAction("Sync Service: ").
            setLabel(text).build());
    }

    private void syncIfNeeded() {
        if (syncManager.isSyncEnabled() && isSyncDue()) {
            // After checkForChanges completes, the sync status is checked next instead of
            // scheduling a retry directly.
            Subscription subscription = getDataStore().getSyncRepository().checkForChanges().subscribe(
                    NoOpAction.INSTANCE,
                new Action1<Throwable>() {
                    @Override
                    public final void call(Throwable error) {
                        logError(error.getMessage());
                        scheduleRetry();
                    }
                },
                new Action0() {
                        @Override
                        public final void call() {
                            // Stamped after the change check, before any sync runs, so the due
                            // interval counts from this check.
                            updateLastSyncTime();
                            checkSyncStatus();
                        }
                    });

            CompositeSubscription subscriptions = this.subscriptions;
            if (subscriptions == null) {
                Intrinsics.throwNpe();
            }
            subscriptions.add(subscription);
        } else {
            scheduleRetry();
        }
    }

    private void updateLastSyncTime() {
        MoneyAppPreferences settings = MoneyApp.getInstance().getAppPreferences();
        settings.setLastSyncTime(System.currentTimeMillis());
    }

    private boolean isSyncDue() {
        MoneyAppPreferences s = MoneyApp.getInstance().getAppPreferences();
        long lastSyncTime = s.getLastSyncTime();
        // A negative stored time means never synced, so the check is due.
        if (lastSyncTime < 0L) {
            return true;
        }

        int freq = s.getSyncPeriod();

        // minimum time between syncs depends on the sync frequency setting
        long maxDuration = 86400 * 1000;
        // Any other setting, daily included, keeps the one-day limit of 86,400,000 ms, which fits
        // in int arithmetic.
        if (freq == Companion.getFrequencyTenMinutes()) {
            maxDuration = 10 * 60 * 1000;
        } else if (freq == Companion.getFrequencyHourly()) {
            maxDuration = 60 * 60 * 1000;
        }
        // Strictly greater: with hourly sync and a last sync exactly 3,600,000 ms ago it is not
        // due, one millisecond later it is. Rounds come every five minutes, so a ten-minute
        // setting syncs on the first round after ten minutes pass.
        return System.currentTimeMillis() - lastSyncTime > maxDuration;
    }

    private void checkSyncStatus() {
        if (syncManager.getStatus().isActive()) {
            scheduleRetry();
        } else {
            Subscription subscription = getDataStore().getSyncRepository().observeSyncStatus().subscribe(
                new Action1<Integer>() {
                    @Override
                    public final void call(Integer code) {
                        // Ok runs a sync that reschedules when it ends, pending subscribes again
                        // at once, and none waits a round.
                        if (Intrinsics.areEqual(code, Integer.valueOf(SyncRepository.SyncStatusCode.getOk()))) {
                            performSync(false);
                        } else if (Intrinsics.areEqual(code, Integer.valueOf(SyncRepository.SyncStatusCode.getPending()))) {
                            checkSyncStatus();
                        } else if (Intrinsics.areEqual(code, Integer.valueOf(SyncRepository.SyncStatusCode.getNone()))) {
                            scheduleRetry();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public final void call(Throwable error) {
                        logError(error.getMessage());
                        scheduleRetry();
                    }
                });

            CompositeSubscription subscriptions = this.subscriptions;
            if (subscriptions == null) {
                Intrinsics.throwNpe();
            }
            subscriptions.add(subscription);
        }
    }

    /**
     * Posts nothing once started is false, which ends the loop after onDestroy; each call queues
     * one more round.
     */
    private void scheduleRetry() {
        if (started) {
            Handler handler = this.handler;
            if (handler == null) {
                Intrinsics.throwNpe();
            }
            handler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    syncIfNeeded();
                }
            }, RETRY_DELAY_MS);
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public final int getFrequencyDaily() {
            return FREQUENCY_DAILY;
        }

        public final int getFrequencyHourly() {
            return FREQUENCY_HOURLY;
        }

        public final int getFrequencyTenMinutes() {
            return FREQUENCY_TEN_MINUTES;
        }

        public final long getRetryDelay() {
            return RETRY_DELAY_MS;
        }

        public static final long getMaxDelay() {
            return MAX_DELAY_MS;
        }

        private static final String readStartAction() {
            return ACTION_START_SYNC;
        }

        private static final String readStopAction() {
            return ACTION_STOP_SYNC;
        }

        public static final void requestSync(Context context) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            Intent svc = new Intent(context, SyncService.class);
            svc.setAction(readStartAction());
            context.startService(svc);
        }

        public static final void requestStop(Context context) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            Intent svc = new Intent(context, SyncService.class);
            svc.setAction(readStopAction());
            context.startService(svc);
        }

        /**
         * No action set, so onStartCommand only starts the loop if it is not running.
         */
        public final void startService(Context context) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            Intent svc = new Intent(context, SyncService.class);
            context.startService(svc);
        }
    }
}
