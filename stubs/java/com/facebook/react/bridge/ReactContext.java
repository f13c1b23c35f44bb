// Stand-in for React Native (react-android cannot run on the JVM): only what this project and its JS side use.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.facebook.react.common.LifecycleState;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

public class ReactContext extends ContextWrapper {
    private final CopyOnWriteArraySet<ActivityEventListener> mActivityEventListeners = new CopyOnWriteArraySet<>();
    private List<NativeModule> mNativeModules = Collections.emptyList();
    private JavaScriptModule mJSSide;
    private LifecycleState mLifecycleState = LifecycleState.BEFORE_CREATE;

    public ReactContext(Context base) {
        super(base);
    }

    public void initialize(JavaScriptModule jsSide, List<NativeModule> nativeModules) {
        mJSSide = jsSide;
        mNativeModules = nativeModules;
    }

    public boolean hasJSModule(Class<? extends JavaScriptModule> jsInterface) {
        return jsInterface.isInstance(mJSSide);
    }

    /**
     * A JS module that the JS side doesn't implement drops every call.
     */
    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        if (hasJSModule(jsInterface)) {
            return jsInterface.cast(mJSSide);
        }
        return jsInterface.cast(Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[]{jsInterface},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return null;
                    }
                }));
    }

    public <T extends NativeModule> T getNativeModule(Class<T> moduleInterface) {
        for (NativeModule nativeModule : mNativeModules) {
            if (moduleInterface.isInstance(nativeModule)) {
                return moduleInterface.cast(nativeModule);
            }
        }
        return null;
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        mActivityEventListeners.add(listener);
    }

    /**
     * Unlike React Native, this runs on any thread with no UI-thread assertion and takes no
     * activity.
     */
    public void onNewIntent(Intent intent) {
        for (ActivityEventListener listener : mActivityEventListeners) {
            listener.onNewIntent(intent);
        }
    }

    public LifecycleState getLifecycleState() {
        return mLifecycleState;
    }

    /**
     * These three host callbacks only change the state here, while React Native also notifies its
     * lifecycle event listeners.
     */
    public void onHostResume() {
        mLifecycleState = LifecycleState.RESUMED;
    }

    public void onHostPause() {
        mLifecycleState = LifecycleState.BEFORE_RESUME;
    }

    public void onHostDestroy() {
        mLifecycleState = LifecycleState.BEFORE_CREATE;
    }

    public void destroy() {
        for (NativeModule nativeModule : mNativeModules) {
            nativeModule.onCatalystInstanceDestroy();
        }
    }
}
