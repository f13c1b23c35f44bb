/*
 * React Native module for the app's file and USB access. It reports the database path, lists USB
 * devices, and hands out or releases their file descriptors through UsbConnector. It emits
 * devicesChanged to JS on USB attach, seen as an intent delivered to the activity, and on detach,
 * seen by a broadcast receiver registered in the constructor and unregistered in
 * onCatalystInstanceDestroy. The event carries no data, so JS re-reads the device list.
 */
package ro.fenrelor;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.File;

@ReactModule(name = OTIOManager.MODULE_NAME)
public class OTIOManager extends ReactContextBaseJavaModule implements ActivityEventListener {
    static final String MODULE_NAME = "OTIOManager";
    private final UsbConnector m_usbConnector;
    private final BroadcastReceiver m_usbDetachedReceiver;

    public OTIOManager(ReactApplicationContext reactContext) {
        super(reactContext);
        m_usbConnector = new UsbConnector(reactContext);
        // Registers for onNewIntent, which is how USB attach intents reach this module.
        reactContext.addActivityEventListener(this);

        m_usbDetachedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                    emitDevicesChangedEvent();
                }
            }
        };
        IntentFilter usbDetachedFilter = new IntentFilter();
        usbDetachedFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        reactContext.registerReceiver(m_usbDetachedReceiver, usbDetachedFilter);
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

    @SuppressWarnings("unused")
    @ReactMethod
    public void getDbPath(Promise promise) {
        ReactApplicationContext context = getReactApplicationContext();
        try {
            // getDatabasePath only builds the path. The parent directory may not exist yet, so it
            // is created here before JS opens OT.db.
            File db = context.getDatabasePath("OT.db");
            File dir = db.getParentFile();
            // Parses as dir == null || (!exists && !mkdirs). It rejects with no_db_dir only when
            // there is no parent, or when the parent is absent and can't be made.
            if (dir == null || !dir.exists() && !dir.mkdirs()) {
                promise.reject("no_db_dir", "Cannot create DB dir");
                return;
            }
            promise.resolve(db.getAbsolutePath());
        } catch (Exception exc) {
            promise.reject(exc);
        }
    }

    @SuppressWarnings("unused")
    @ReactMethod
    public void getUsbDeviceList(Promise promise) {
        WritableArray deviceList = Arguments.createArray();
        for (UsbConnector.Device device: m_usbConnector.getDeviceList()) {
            WritableMap deviceMap = Arguments.createMap();
            deviceMap.putString("name", device.name);
            deviceMap.putInt("productId", device.productId);
            deviceMap.putInt("vendorId", device.vendorId);
            deviceMap.putArray("interfaceClasses", Arguments.fromList(device.interfaceClasses));
            deviceList.pushMap(deviceMap);
        }
        // Resolves a two-element array: the device maps first, then an error object whose scError
        // and mgmtError are always 0 here.
        WritableArray response = Arguments.createArray();
        response.pushArray(deviceList);
        WritableMap scErrorMap = Arguments.createMap();
        scErrorMap.putInt("scError", 0);
        scErrorMap.putInt("mgmtError", 0);
        response.pushMap(scErrorMap);
        promise.resolve(response);
    }

    @SuppressWarnings("unused")
    @ReactMethod
    public void getUsbFd(String name, Promise promise) {
        // The promise is passed on, so UsbConnector decides how and when it settles.
        m_usbConnector.getFd(name, promise);
    }

    @SuppressWarnings("unused")
    @ReactMethod
    public void releaseUsbFd(int fd) {
        m_usbConnector.closeFd(fd);
    }

    private void emitDevicesChangedEvent() {
        getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("devicesChanged", null);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Intents without an action are ignored before action.equals is reached.
        if (intent == null || intent.getAction() == null)
            return;

        String action = intent.getAction();
        if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
            emitDevicesChangedEvent();
        }
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onCatalystInstanceDestroy() {
        // Balances the registerReceiver call made in the constructor.
        getReactApplicationContext().unregisterReceiver(m_usbDetachedReceiver);
    }
}
