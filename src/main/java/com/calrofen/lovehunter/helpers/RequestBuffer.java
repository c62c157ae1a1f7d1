/*
 * Drives the scanning state toward "started" or "sleeping" by retrying socket calls once per
 * second until the result is confirmed. The requested state is saved in SharedPreferences under
 * BUFFER_STATE, so a transition still pending when the process dies is resumed by the constructor.
 * startScanning repeats HLSocketManager.startHunt until scanStarted is called. sleepScanning
 * repeats HLSocketManager.sleepHunt while checkIfSleeping polls the user's status, and both loops
 * stop once the server reports "sleeping". The shared subjects and the three subscriptions let
 * each direction cancel the other's loops.
 */
package com.calrofen.lovehunter.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.calrofen.lovehunter.HLApplication;
import com.calrofen.lovehunter.network.retrofit.RetrofitApiManager;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

public class RequestBuffer {
    /**
     * Preference key for the saved state; the four constants below are its values, and the TRY_TO_
     * values mean a transition was requested but not yet confirmed.
     */
    private static final String BUFFER_STATE = "BUFFER_STATE";
    private static final String TRY_TO_START_SCAN = "TRY_TO_START_SCAN";
    private static final String TRY_TO_SLEEP_SCANNING = "TRY_TO_SLEEP_SCANNING";
    private static final String SCANNING = "SCANNING";
    private static final String SLEEPING = "SLEEPING";

    private static final String _TAG = "RequestBuffer";

    private static RequestBuffer instance;

    private SharedPreferences sharedPreferences;
    /**
     * Kept for the object's lifetime and reused by every saveBufferState call.
     */
    private SharedPreferences.Editor editor;

    /**
     * Emitted by scanStarted; the start loop's takeUntil completes on it.
     */
    private PublishSubject<Object> scanStartedSubject;
    /**
     * Emitted by checkIfSleeping once the server reports "sleeping"; it ends both the sleep loop
     * and the polling loop.
     */
    private PublishSubject<Object> scanSleepingSubject;

    /**
     * Null until the matching loop is first started in this process, which is what the
     * early-return checks in startScanning and sleepScanning test.
     */
    private Subscription startingSubscription;
    private Subscription sleepSubscription;
    private Subscription checkStateSubscription;

    private RequestBuffer(Context context) {
        sharedPreferences = context.getSharedPreferences("name", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();

        scanStartedSubject = PublishSubject.create();
        scanSleepingSubject = PublishSubject.create();
        HLSocketManager.startSocket(args -> {
        });

        // resume an unfinished transition saved before the restart
        Log.d(_TAG, "RequestBuffer: checking saved status");
        // A confirmed SCANNING or SLEEPING state, or no saved state, matches no case, so nothing
        // is restarted.
        switch (getBufferState()) {
            case TRY_TO_START_SCAN:
                startScanning();
                break;
            case TRY_TO_SLEEP_SCANNING:
                sleepScanning();
                break;
        }

    }

    public static RequestBuffer getInstance() {
        if (instance == null) {
            instance = new RequestBuffer(HLApplication.appContext);
        }
        return instance;
    }

    /**
     * Repeated calls while a start is already pending return early, so only one retry loop runs at
     * a time; a start pending from before a restart has no loop yet, so it starts one.
     */
    public void startScanning() {
        if (getBufferState().equals(TRY_TO_START_SCAN) && startingSubscription != null) {
            return;
        }
        saveBufferState(TRY_TO_START_SCAN);
        if (sleepSubscription != null && !sleepSubscription.isUnsubscribed()) {
            sleepSubscription.unsubscribe();
        }
        if (checkStateSubscription != null && !checkStateSubscription.isUnsubscribed()) {
            checkStateSubscription.unsubscribe();
        }
        // The interval runs on a new thread and first ticks after one second, so the first
        // startHunt call comes one second after this call and repeats every second until
        // scanStartedSubject emits.
        startingSubscription =
                Observable.interval(1, TimeUnit.SECONDS)
                        .subscribeOn(Schedulers.newThread())
                        .doOnError(Throwable::printStackTrace)
                        .takeUntil(scanStartedSubject)
                        .subscribe(aLong -> {
                            Log.d(_TAG, "startScanning: trying");
                            HLSocketManager.startHunt();
                        }, throwable -> {
                        });

    }

    public void scanStarted() {
        Log.d(_TAG, "scanStarted: ");
        // A PublishSubject does not replay, so if no start loop is subscribed at this moment the
        // signal is simply dropped.
        scanStartedSubject.onNext(null);
        saveBufferState(SCANNING);
    }

    /**
     * Repeated calls while a sleep is already pending return early, so only one retry loop runs at
     * a time; a sleep pending from before a restart has no loop yet, so it starts one.
     */
    public void sleepScanning() {
        if (getBufferState().equals(TRY_TO_SLEEP_SCANNING) && sleepSubscription != null) {
            return;
        }
        // Saved before the loops start, so a restart in between resumes the sleep request instead
        // of losing it.
        saveBufferState(TRY_TO_SLEEP_SCANNING);
        Log.d(_TAG, "sleepScanning: executes");
        if (startingSubscription != null && !startingSubscription.isUnsubscribed()) {
            startingSubscription.unsubscribe();
        }
        // Polling starts before the sleep loop, and both complete on the same scanSleepingSubject
        // emission.
        checkIfSleeping();
        sleepSubscription =
                Observable.interval(1, TimeUnit.SECONDS)
                        .subscribeOn(Schedulers.newThread())
                        .doOnError(Throwable::printStackTrace)
                        .takeUntil(scanSleepingSubject)
                        .subscribe(aLong -> {
                            Log.d(_TAG, "sleepScanning: trying");
                            HLSocketManager.sleepHunt();
                        }, throwable -> {
                        });
    }

    private void checkIfSleeping() {
        // Each tick makes a separate getUserInfo request, retried up to 10 times on error. That
        // inner subscription is not kept, so unsubscribing checkStateSubscription stops new
        // requests but not ones already in flight.
        checkStateSubscription =
                Observable.interval(1, TimeUnit.SECONDS)
                        .subscribeOn(Schedulers.newThread())
                        .doOnError(Throwable::printStackTrace)
                        .takeUntil(scanSleepingSubject)
                        .subscribe(aLong ->
                                RetrofitApiManager.getUserInfo()
                                        .retry(10)
                                        .subscribe(u -> {
                                                    Log.d(_TAG, "check is sleeping");
                                                    if (u.getStatus().equals("sleeping")) {
                                                        scanSleepingSubject.onNext(null);
                                                        saveBufferState(SLEEPING);
                                                    }
                                                }

                                                , Throwable::printStackTrace)
                                , throwable -> {
                                });
    }

    /**
     * commit writes synchronously, so the state is on disk before the caller starts its loop.
     */
    private void saveBufferState(String status) {
        editor.putString(BUFFER_STATE, status);
        editor.commit();
    }

    private String getBufferState() {
        return sharedPreferences.getString(BUFFER_STATE, "");
    }

}
