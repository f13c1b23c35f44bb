/*
 * Exposes native app instances to JS. createAsync gives each a new id and builds an
 * OTNativeAppTask with two callbacks. On success the callback stores the OTNativeApp and resolves
 * [appId, patch]. State changes become stateChanged events carrying app and patch, dispatchCommand
 * forwards text commands by id, and teardown disposes everything. mApps and mCmdInterfaces are
 * each guarded by their own lock.
 */
package ro.fenrelor;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.HashMap;

@ReactModule(name = OTNativeAppModule.MODULE_NAME)
public class OTNativeAppModule extends ReactContextBaseJavaModule {
    static final String MODULE_NAME = "OTNativeApp";
    /**
     * Tasks by app id, kept until teardown even after their app is ready.
     */
    private final HashMap<Integer, OTNativeAppTask> mApps;
    /**
     * Filled only when a task reports success, so an id enters mApps before it appears here.
     */
    private final HashMap<Integer, OTNativeApp> mCmdInterfaces;
    private int mAppCount = 0;

    public OTNativeAppModule(ReactApplicationContext context) {
        super(context);
        mApps = new HashMap<>();
        mCmdInterfaces = new HashMap<>();
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    @SuppressWarnings("unused")
    @ReactMethod
    public void addListener(String type) {
    }

    @SuppressWarnings("unused")
    @ReactMethod
    public void removeListeners(Integer count) {
    }

    private void emitStateChangedEvent(int appId, String patch) {
        WritableMap values = Arguments.createMap();
        values.putInt("app", appId);
        values.putString("patch", patch);
        getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("stateChanged", values);
    }

    @SuppressWarnings("unused")
    @ReactMethod
    public void createAsync(String db, final Promise promise) {
        synchronized (mApps) {
            // Ids start at 1 and are never reused within this module instance.
            final int appId = ++mAppCount;
            OnAppInitDelegate delegate = new OnAppInitDelegate() {
                @Override
                public void success(OTNativeApp app, String patch) {
                    WritableArray response = Arguments.createArray();
                    response.pushInt(appId);
                    response.pushString(patch);
                    // The success callback takes only the mCmdInterfaces lock, the same one
                    // dispatchCommand and teardown use.
                    synchronized (mCmdInterfaces) {
                        mCmdInterfaces.put(appId, app);
                    }
                    promise.resolve(response);
                }

                @Override
                public void error(OTNativeAppCreationException exc) {
                    promise.reject(exc);
                }
            };
            OnStateChangedDelegate stateChangedDelegate = new OnStateChangedDelegate() {
                @Override
                public void onStateChanged(String patch) {
                    emitStateChangedEvent(appId, patch);
                }
            };
            OTNativeAppTask task = new OTNativeAppTask(db, delegate, stateChangedDelegate);
            mApps.put(appId, task);
        }
    }

    @SuppressWarnings("unused")
    @ReactMethod
    public void dispatchCommand(int appId, String cmd) {
        synchronized (mCmdInterfaces) {
            OTNativeApp nativeApp = mCmdInterfaces.get(appId);
            // Commands for an unknown id, or for an app whose creation has not succeeded yet, are
            // dropped silently.
            if (nativeApp == null)
                return;
            nativeApp.dispatchCommand(cmd);
        }
    }

    @Override
    public void onCatalystInstanceDestroy() {
        // Tasks are disposed before the app objects, each under its own map's lock, and both maps
        // are emptied.
        synchronized (mApps) {
            for (OTNativeAppTask app: mApps.values()) {
                app.dispose();
            }
            mApps.clear();
        }
        synchronized (mCmdInterfaces) {
            for (OTNativeApp app : mCmdInterfaces.values()) {
                app.dispose();
            }
            mCmdInterfaces.clear();
        }
    }
}
