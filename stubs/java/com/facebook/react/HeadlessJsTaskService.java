// Stand-in for React Native (react-android cannot run on the JVM): only what this project and its JS side use.
package com.facebook.react;

import android.app.Service;
import android.content.Intent;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;
import com.facebook.react.jstasks.HeadlessJsTaskContext;
import com.facebook.react.jstasks.HeadlessJsTaskEventListener;

/**
 * Starts the task of getTaskConfig in the React context, creating the context when there is none,
 * and stops itself once no task is running.
 */
public abstract class HeadlessJsTaskService extends Service implements HeadlessJsTaskEventListener {
    private HeadlessJsTaskContext mTaskContext;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        HeadlessJsTaskConfig taskConfig = getTaskConfig(intent);
        if (taskConfig == null) {
            return START_NOT_STICKY;
        }
        startTask(taskConfig);
        return START_REDELIVER_INTENT;
    }

    protected HeadlessJsTaskConfig getTaskConfig(Intent intent) {
        return null;
    }

    protected void startTask(HeadlessJsTaskConfig taskConfig) {
        UiThreadUtil.assertOnUiThread();
        ReactInstanceManager reactInstanceManager =
                ((ReactApplication) getApplication()).getReactNativeHost().getReactInstanceManager();
        if (reactInstanceManager.getCurrentReactContext() == null) {
            reactInstanceManager.createReactContextInBackground();
        }
        ReactContext reactContext = reactInstanceManager.getCurrentReactContext();
        mTaskContext = HeadlessJsTaskContext.getInstance(reactContext);
        mTaskContext.addTaskEventListener(this);
        mTaskContext.startTask(taskConfig);
    }

    @Override
    public void onHeadlessJsTaskStart(int taskId) {
    }

    @Override
    public void onHeadlessJsTaskFinish(int taskId) {
        if (!mTaskContext.hasActiveTasks()) {
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mTaskContext != null) {
            mTaskContext.removeTaskEventListener(this);
        }
    }
}
