// Stand-in for React Native (react-android cannot run on the JVM): only what this project and its JS side use.
package com.facebook.react.jstasks;

public interface HeadlessJsTaskEventListener {
    void onHeadlessJsTaskStart(int taskId);

    void onHeadlessJsTaskFinish(int taskId);
}
