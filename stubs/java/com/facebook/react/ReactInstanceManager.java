// Stand-in for React Native (react-android cannot run on the JVM): only what this project and its JS side use.
package com.facebook.react;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Creates the React context with the packages' modules on the calling thread. Calls to JS modules
 * go to the JS side handed in with setJSSide: the JS bundle in the app, the test code here.
 */
public class ReactInstanceManager {
    public interface ReactInstanceEventListener {
        void onReactContextInitialized(ReactContext context);
    }

    private final Context mApplicationContext;
    private final List<ReactPackage> mPackages;
    private final List<ReactInstanceEventListener> mListeners = new CopyOnWriteArrayList<>();
    private JavaScriptModule mJSSide;
    private ReactContext mCurrentReactContext;

    ReactInstanceManager(Context applicationContext, List<ReactPackage> packages) {
        mApplicationContext = applicationContext;
        mPackages = packages;
    }

    public void setJSSide(JavaScriptModule jsSide) {
        mJSSide = jsSide;
    }

    public ReactContext getCurrentReactContext() {
        return mCurrentReactContext;
    }

    /**
     * Unlike React Native, which builds the context on a background thread and rejects a second
     * call, this stub builds it synchronously and rebuilds it on every call.
     */
    public void createReactContextInBackground() {
        ReactApplicationContext reactContext = new ReactApplicationContext(mApplicationContext);
        List<NativeModule> nativeModules = new ArrayList<>();
        for (ReactPackage reactPackage : mPackages) {
            nativeModules.addAll(reactPackage.createNativeModules(reactContext));
        }
        reactContext.initialize(mJSSide, nativeModules);
        mCurrentReactContext = reactContext;
        for (ReactInstanceEventListener listener : mListeners) {
            listener.onReactContextInitialized(reactContext);
        }
    }

    public void addReactInstanceEventListener(ReactInstanceEventListener listener) {
        mListeners.add(listener);
    }

    public void removeReactInstanceEventListener(ReactInstanceEventListener listener) {
        mListeners.remove(listener);
    }

    /**
     * The activity argument is ignored here, whereas React Native records it as the current
     * activity.
     */
    public void onHostResume(Activity activity) {
        if (mCurrentReactContext != null) {
            mCurrentReactContext.onHostResume();
        }
    }

    public void onHostPause() {
        if (mCurrentReactContext != null) {
            mCurrentReactContext.onHostPause();
        }
    }

    public void onHostDestroy() {
        if (mCurrentReactContext != null) {
            mCurrentReactContext.onHostDestroy();
        }
    }

    public void onNewIntent(Intent intent) {
        if (mCurrentReactContext != null) {
            mCurrentReactContext.onNewIntent(intent);
        }
    }

    public void destroy() {
        if (mCurrentReactContext != null) {
            mCurrentReactContext.destroy();
            mCurrentReactContext = null;
        }
    }
}
