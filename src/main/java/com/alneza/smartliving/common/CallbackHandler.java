/*
 * Queues Callback runs either onto a Looper's Handler or, when built with the no-argument
 * constructor, onto one background thread, and counts how many runs of each callback are waiting.
 * The shared instance posts to the main looper. run and runLater raise the count before
 * scheduling, and Runner lowers it just before executing. runLaterOnce uses the count to skip
 * scheduling a callback that is already waiting.
 */
package com.alneza.smartliving.common;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class CallbackHandler {
    private final boolean mDebug = false;
    private final boolean mShowLog = false;
    private final String TAG = "CallbackHandler";
    private Handler mHandler;
    private ScheduledExecutorService mExecutor;

    private void printLog(String msg) {
    }

    private void printLogFile(String msg) {
        com.alneza.smartliving.common.LogWrapper.i(TAG, "" + msg);
    }

    /**
     * Created when the class loads, on the main looper, so callbacks posted through getInstance
     * run on the UI thread.
     */
    static CallbackHandler mInst = new CallbackHandler(Looper.getMainLooper());

    public static CallbackHandler getInstance() {
        return mInst;
    }

    public CallbackHandler() {
        mExecutor = Executors.newSingleThreadScheduledExecutor();
    }

    public CallbackHandler(Looper looper) {
        // Only messages sent by run reach handleMessage; the runnables from runLater's postDelayed
        // are run by Handler directly.
        mHandler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                Runnable runner = ((Runnable) msg.obj);

                runner.run();
            }
        };

        mExecutor = Executors.newSingleThreadScheduledExecutor();
    }

    /**
     * Keyed by Callback identity, since Callback does not override equals or hashCode; every
     * access holds this map's lock.
     */
    private final Map<Callback, Integer> mPending = new HashMap<Callback, Integer>();

    private void addPending(Callback callback) {
        Integer count = mPending.get(callback);
        mPending.put(callback, count == null ? 1 : count + 1);
    }

    public void run(Callback callback, Object... _params) {
        Runner runner = new Runner(callback, _params);

        synchronized (mPending) {
            addPending(callback);
        }

        if (mHandler != null) {
            mHandler.sendMessage(mHandler.obtainMessage(0, runner));
        }
        else {
            mExecutor.submit(runner);
        }
    }

    public void runLater(Callback callback, long delayInMillis, Object... _params) {
        Runner runner = new Runner(callback, _params);

        synchronized (mPending) {
            addPending(callback);
        }

        if (mHandler != null) {
            mHandler.postDelayed(runner, delayInMillis);
        }
        else {
            mExecutor.schedule(runner, delayInMillis, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * The check and the scheduling happen under one lock, so two threads cannot both add the same
     * callback; Java's reentrant monitors let runLater take the lock again.
     */
    public void runLaterOnce(Callback callback, long delayInMillis, Object... _params) {
        synchronized (mPending) {
            if (mPending.containsKey(callback))
                return;

            runLater(callback, delayInMillis, _params);
        }
    }

    class Runner implements Runnable {
        Callback callback;
        Object[] args;

        Runner(Callback callback, Object... _params) {
            this.callback = callback;
            this.args = _params;
        }

        @Override
        public void run() {
            try {
                // Lowering the count before execute lets the callback reschedule itself with
                // runLaterOnce; two queued runs give a count of 2, then 1, then removal.
                synchronized (mPending) {
                    Integer count = mPending.get(callback);
                    if (count == null || count <= 1)
                        mPending.remove(callback);
                    else
                        mPending.put(callback, count - 1);
                }

                callback.execute(args);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
