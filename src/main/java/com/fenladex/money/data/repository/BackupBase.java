package com.fenladex.money.data.repository;

import com.fenladex.money.app.MoneyApp;
import com.fenladex.money.data.DataManager;
import com.fenladex.money.data.MoneyAppPreferences;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import rx.Observable;
import rx.Subscriber;

/**
 * Base of the data services: each one works on the DataManager it was built with and reaches the
 * app and its preferences through here.
 */
public abstract class BackupBase {

    private final DataManager dataManager;

    public BackupBase(DataManager dataManager) {
        this.dataManager = dataManager;
    }

    public DataManager getDataManager() {
        return dataManager;
    }

    public MoneyApp getApp() {
        return MoneyApp.getInstance();
    }

    public MoneyAppPreferences getPreferences() {
        return getApp().getAppPreferences();
    }

    /**
     * Hands the observable on as it is: the data work runs where the caller subscribes.
     */
    protected <T> Observable<T> wrap(Observable<T> observable) {
        return observable;
    }

    /**
     * Runs the block for each subscriber and completes after it, so tasks that emit nothing still
     * finish. An exception thrown by the block reaches onError instead.
     */
    protected <T> Observable<T> createObservable(final Function1<? super Subscriber<? super T>, Unit> block) {
        return wrap(Observable.create(new Observable.OnSubscribe<T>() {
            @Override
            public void call(Subscriber<? super T> subscriber) {
                block.invoke(subscriber);
                subscriber.onCompleted();
            }
        }));
    }
}
