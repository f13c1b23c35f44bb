// Stand-in for React Native (react-android cannot run on the JVM): only what this project and its JS side use.
package com.facebook.react.jstasks;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.modules.appregistry.AppRegistry;

import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The headless tasks of one React context. With no JS app registry a task ends at once, as the
 * registry ends a task it doesn't know.
 */
public class HeadlessJsTaskContext {
    private static final WeakHashMap<ReactContext, HeadlessJsTaskContext> INSTANCES = new WeakHashMap<>();

    private final ReactContext mReactContext;
    private final Set<HeadlessJsTaskEventListener> mListeners = new CopyOnWriteArraySet<>();
    private final Set<Integer> mActiveTasks = new CopyOnWriteArraySet<>();
    private final AtomicInteger mLastTaskId = new AtomicInteger();

    private HeadlessJsTaskContext(ReactContext reactContext) {
        mReactContext = reactContext;
    }

    public static synchronized HeadlessJsTaskContext getInstance(ReactContext context) {
        HeadlessJsTaskContext taskContext = INSTANCES.get(context);
        if (taskContext == null) {
            taskContext = new HeadlessJsTaskContext(context);
            INSTANCES.put(context, taskContext);
        }
        return taskContext;
    }

    public void addTaskEventListener(HeadlessJsTaskEventListener listener) {
        mListeners.add(listener);
    }

    public void removeTaskEventListener(HeadlessJsTaskEventListener listener) {
        mListeners.remove(listener);
    }

    public boolean hasActiveTasks() {
        return !mActiveTasks.isEmpty();
    }

    public int startTask(HeadlessJsTaskConfig taskConfig) {
        UiThreadUtil.assertOnUiThread();
        // No foreground check or timeout is applied here, unlike React Native's startTask.
        final int taskId = mLastTaskId.incrementAndGet();
        mActiveTasks.add(taskId);
        for (HeadlessJsTaskEventListener listener : mListeners) {
            listener.onHeadlessJsTaskStart(taskId);
        }
        if (mReactContext.hasJSModule(AppRegistry.class)) {
            mReactContext.getJSModule(AppRegistry.class)
                    .startHeadlessTask(taskId, taskConfig.getTaskKey(), taskConfig.getData());
        } else {
            UiThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finishTask(taskId);
                }
            });
        }
        return taskId;
    }

    public void finishTask(int taskId) {
        // An unknown id is ignored and listeners run at once on the calling thread, while React
        // Native asserts that the id exists and posts the finish callbacks to the UI thread.
        if (mActiveTasks.remove(taskId)) {
            for (HeadlessJsTaskEventListener listener : mListeners) {
                listener.onHeadlessJsTaskFinish(taskId);
            }
        }
    }
}
