/*
 * Runs a React Native headless JS task as WorkManager work. A subclass supplies the task config,
 * and startWork turns the task's lifetime into a future that completes with success once that task
 * reports it has finished. startTask must run on the UI thread. It starts the React context first
 * when none exists yet, then hands off to invokeStartTask, which registers a finish listener
 * before it starts the task. A null config fails the work at once.
 */
package ro.fenrelor;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;
import com.facebook.react.jstasks.HeadlessJsTaskContext;
import com.facebook.react.jstasks.HeadlessJsTaskEventListener;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class HeadlessJSWorker extends ListenableWorker {
    public HeadlessJSWorker(Context appContext, WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    /**
     * Subclasses build the task to run here; returning null makes startWork complete with
     * Result.failure() without touching React at all.
     */
    protected abstract HeadlessJsTaskConfig getTaskConfig();

    /**
     * Requires the UI thread. That holds because WorkManager calls startWork on the main thread
     * and getFuture runs attachCompleter synchronously on the caller's thread.
     */
    private void startTask(final HeadlessJsTaskConfig taskConfig, final Runnable onDone) {
        UiThreadUtil.assertOnUiThread();

        ReactNativeHost reactNativeHost = getReactNativeHost();
        final ReactInstanceManager reactInstanceManager = reactNativeHost.getReactInstanceManager();
        ReactContext reactContext = reactInstanceManager.getCurrentReactContext();
        if (reactContext == null) {
            // The listener is added before createReactContextInBackground so the initialization
            // event can't be missed. It removes itself after its first run, so a later context
            // reload does not start the task a second time.
            reactInstanceManager.addReactInstanceEventListener(
                    new ReactInstanceManager.ReactInstanceEventListener() {
                        @Override
                        public void onReactContextInitialized(ReactContext reactContext) {
                            invokeStartTask(reactContext, taskConfig, onDone);
                            reactInstanceManager.removeReactInstanceEventListener(this);
                        }
                    });
            reactInstanceManager.createReactContextInBackground();
        } else {
            invokeStartTask(reactContext, taskConfig, onDone);
        }
    }

    @Override
    public ListenableFuture<Result> startWork() {
        return CallbackToFutureAdapter.getFuture(new CallbackToFutureAdapter.Resolver<Result>() {
            @Override
            public Object attachCompleter(@NonNull final CallbackToFutureAdapter.Completer<Result> completer) throws Exception {
                final HeadlessJsTaskConfig taskConfig = getTaskConfig();
                if (taskConfig == null)
                    completer.set(Result.failure());
                else {
                    startTask(taskConfig, new Runnable() {
                        @Override
                        public void run() {
                            completer.set(Result.success());
                        }
                    });
                }
                // The returned string only labels the future for debugging output; it is not the
                // work result.
                return "HeadlessJsWorker";
            }
        });
    }

    private ReactNativeHost getReactNativeHost() {
        // Throws ClassCastException unless the application class implements ReactApplication.
        return ((ReactApplication) getApplicationContext()).getReactNativeHost();
    }

    private void invokeStartTask(ReactContext reactContext, final HeadlessJsTaskConfig taskConfig, final Runnable onDone) {
        final HeadlessJsTaskContext headlessJsTaskContext = HeadlessJsTaskContext.getInstance(reactContext);
        final AtomicInteger taskId = new AtomicInteger();
        // Listening starts before the task does, so the finish event of a very short task is still
        // seen. Only the event whose id matches the started task removes the listener and
        // completes the work.
        headlessJsTaskContext.addTaskEventListener(new HeadlessJsTaskEventListener() {
            @Override
            public void onHeadlessJsTaskStart(int id) {
            }

            @Override
            public void onHeadlessJsTaskFinish(int id) {
                if (taskId.get()==id) {
                    headlessJsTaskContext.removeTaskEventListener(this);
                    onDone.run();
                }
            }
        });
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                taskId.set(headlessJsTaskContext.startTask(taskConfig));
            }
        });
    }
}
