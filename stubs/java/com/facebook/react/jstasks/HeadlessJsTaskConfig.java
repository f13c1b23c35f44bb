// Stand-in for React Native (react-android cannot run on the JVM): only what this project and its JS side use.
package com.facebook.react.jstasks;

import com.facebook.react.bridge.WritableMap;

/**
 * The timeout and allowedInForeground are taken but not acted on by this stand-in.
 */
public class HeadlessJsTaskConfig {
    private final String mTaskKey;
    private final WritableMap mData;

    public HeadlessJsTaskConfig(String taskKey, WritableMap data, long timeout, boolean allowedInForeground) {
        mTaskKey = taskKey;
        mData = data;
    }

    public String getTaskKey() {
        return mTaskKey;
    }

    public WritableMap getData() {
        return mData;
    }
}
