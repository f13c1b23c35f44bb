/*
 * Test double for the JS side. Its constructor registers it with the application's
 * ReactInstanceManager, so the React context built later sends app-registry and event-emitter
 * calls into its lists. Tests create it, call start to launch MainActivity and build the context,
 * then reach modules through module and inspect runApplications, headlessTasks and events.
 */
package ro.fenrelor;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.appregistry.AppRegistry;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the JS side of the app: its app registry and device event emitter record what reaches
 * them, and it calls the native modules as the JS code does.
 */
class JsSide implements AppRegistry, DeviceEventManagerModule.RCTDeviceEventEmitter {
    final List<String> runApplications = new ArrayList<>();
    /**
     * Each entry is {taskId, taskKey, data as a HashMap}; tests read slot 0 to finish a task and
     * slot 1 for its key.
     */
    final List<Object[]> headlessTasks = new ArrayList<>();
    /**
     * Each entry is {eventName, payload passed through Arguments.toJava}, compared in tests with
     * plain maps, lists and doubles.
     */
    final List<Object[]> events = new ArrayList<>();
    ReactInstanceManager reactInstanceManager;
    ActivityController<MainActivity> activity;

    JsSide() {
        reactInstanceManager = ((ReactApplication) RuntimeEnvironment.getApplication())
                .getReactNativeHost().getReactInstanceManager();
        // This must happen before start, because the context only receives the JS side when it is
        // created.
        reactInstanceManager.setJSSide(this);
    }

    /** The start: MainActivity launched in MainApplication. */
    JsSide start() {
        // setup runs create, start and resume, so afterwards the React context exists and the host
        // counts as resumed.
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        return this;
    }

    ReactContext context() {
        return reactInstanceManager.getCurrentReactContext();
    }

    <T extends NativeModule> T module(Class<T> moduleClass) {
        // Only valid after start; before it context() is null and this throws.
        return context().getNativeModule(moduleClass);
    }

    @Override
    public void runApplication(String appKey, WritableMap appParameters) {
        runApplications.add(appKey);
    }

    @Override
    public void startHeadlessTask(int taskId, String taskKey, WritableMap data) {
        headlessTasks.add(new Object[]{taskId, taskKey, data.toHashMap()});
    }

    @Override
    public void emit(String eventName, Object data) {
        events.add(new Object[]{eventName, Arguments.toJava(data)});
    }

    static class JsPromise implements Promise {
        /**
         * True once any resolve or reject ran, so tests can tell a pending promise from one
         * resolved with null.
         */
        boolean settled;
        Object value;
        String code;
        String message;

        @Override
        public void resolve(Object value) {
            settled = true;
            this.value = Arguments.toJava(value);
        }

        @Override
        public void reject(String code, String message) {
            settled = true;
            this.code = code;
            this.message = message;
        }

        @Override
        public void reject(Throwable throwable) {
            // Throwable rejections keep only the message, with a null code.
            reject(null, throwable.getMessage());
        }
    }
}
