/*
 * Lists attached USB devices with their interface classes, and opens a device on request once the
 * user grants permission, resolving a React Native promise with the connection's raw file
 * descriptor. Open connections are kept in a map keyed by that descriptor, so closeFd only works
 * for descriptors handed out by getFd. Each getFd call registers its own receiver for the shared
 * permission broadcast and unregisters it once the call's promise is settled.
 */
package ro.fenrelor;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.facebook.react.bridge.Promise;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UsbConnector {

    private final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    private Context m_context;
    private PendingIntent m_permissionIntent;
    private IntentFilter m_filter;
    /**
     * Holds every connection opened by getFd until closeFd removes and closes it.
     */
    private HashMap<Integer, UsbDeviceConnection> m_activeConnections;

    public UsbConnector(Context context) {
        m_context = context;
        // The same broadcast intent and filter are reused by every getFd call, so all pending
        // receivers hear each permission result.
        m_permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
        m_filter = new IntentFilter(ACTION_USB_PERMISSION);
        m_activeConnections = new HashMap<>();
    }

    /**
     * Settles the promise asynchronously: a rejection for an unknown device, a refused permission
     * or a failed open, otherwise a resolution with the file descriptor.
     */
    public void getFd(String deviceName, Promise promise) {
        // Waits for the permission result, then opens the device and hands its fd to JS
        BroadcastReceiver usbReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (!ACTION_USB_PERMISSION.equals(action)) {
                    return;
                }
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // A result for another getFd call's device is left to that call's receiver.
                    if (device != null && !deviceName.equals(device.getDeviceName())) {
                        return;
                    }
                    // A granted result without a device extra neither resolves nor rejects here,
                    // but the receiver is still unregistered below.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) {
                            UsbManager usbManager = getUsbManager();
                            UsbDeviceConnection connection = usbManager.openDevice(device);
                            if (connection == null) {
                                promise.reject("open", "Open failed");
                                // Unregistered here because the return skips the unregister at the
                                // end of this block.
                                context.unregisterReceiver(this);
                                return;
                            }
                            int fd = connection.getFileDescriptor();
                            // Kept in the map so the connection stays reachable for closeFd after
                            // JS receives only the number.
                            m_activeConnections.put(fd, connection);
                            promise.resolve(fd);
                        }
                    }
                    else {
                        promise.reject("perm", "Permission not granted");
                    }
                    context.unregisterReceiver(this);
                }
            }
        };
        // Registered before the permission request so the answer cannot arrive before anyone is
        // listening.
        m_context.registerReceiver(usbReceiver, m_filter);

        UsbManager usbManager = getUsbManager();
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        // UsbManager keys its device map by device name, the same name getDeviceList reports. An
        // unknown name rejects at once and removes the receiver just registered.
        UsbDevice device = deviceList.get(deviceName);
        if (device == null) {
            promise.reject("device", "No such device");
            m_context.unregisterReceiver(usbReceiver);
            return;
        }
        usbManager.requestPermission(device, m_permissionIntent);
    }

    /**
     * Plain snapshot of one attached device as reported by getDeviceList.
     */
    static public class Device {
        public Device(String name, int vendorId, int productId, List<Integer> interfaceClasses) {
            this.name = name;
            this.vendorId = vendorId;
            this.productId = productId;
            this.interfaceClasses = interfaceClasses;
        }

        public String name;
        public int vendorId;
        public int productId;
        public List<Integer> interfaceClasses;
    }

    /**
     * For each attached device, the interface classes of all its configurations are flattened into
     * one list. A device with two configurations of 2 and 1 interfaces yields 3 entries, repeats
     * included.
     */
    public List<Device> getDeviceList() {
        ArrayList<Device> out = new ArrayList<Device>();

        UsbManager usbManager = getUsbManager();
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        for (Map.Entry<String, UsbDevice> deviceEntry : deviceList.entrySet()) {
            UsbDevice device = deviceEntry.getValue();
            ArrayList<Integer> interfaceClasses = new ArrayList<>();
            int configurationCount = device.getConfigurationCount();
            for (int j = 0; j < configurationCount; j++) {
                UsbConfiguration configuration = device.getConfiguration(j);
                int interfaceCount = configuration.getInterfaceCount();
                for (int k = 0; k < interfaceCount; k++) {
                    interfaceClasses.add(configuration.getInterface(k).getInterfaceClass());
                }
            }
            // The map key is used as the name, so it can be passed straight back to getFd.
            out.add(new Device(deviceEntry.getKey(), device.getVendorId(), device.getProductId(), interfaceClasses));
        }

        return out;
    }

    /**
     * An unknown or already closed descriptor is ignored, so calling this twice is harmless.
     */
    public void closeFd(int fd) {
        UsbDeviceConnection connection = m_activeConnections.remove(fd);
        if (connection != null) {
            connection.close();
        }
    }

    /**
     * Looked up on each use from the stored context rather than cached.
     */
    private UsbManager getUsbManager() {
        return (UsbManager) m_context.getSystemService(Context.USB_SERVICE);
    }
}
