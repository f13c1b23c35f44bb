/*
 * Tests the IO module's database path, USB device listing, USB file descriptor handshake and
 * device-change events against Robolectric's USB manager shadow. Devices are built with chosen
 * interface classes and registered on the shadow. Permission answers are simulated by sending the
 * broadcast the module listens for, then running the main looper so its receiver settles the
 * promise. The connector's active connections are read by reflection.
 */
package ro.fenrelor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class OTIOManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private JsSide js;
    private OTIOManager module;
    private ShadowUsbManager usbManager;

    @Before
    public void start() {
        js = new JsSide().start();
        module = js.module(OTIOManager.class);
        usbManager = shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE));
    }

    /**
     * Each int array is one configuration and each entry the class of one interface, numbered from
     * 0; for example new int[]{8, 255} gives one configuration with interfaces of class 8 and 255.
     */
    private static UsbDevice device(String name, int vendorId, int productId, int[]... configurations) {
        UsbConfiguration[] usbConfigurations = new UsbConfiguration[configurations.length];
        for (int i = 0; i < configurations.length; i++) {
            UsbInterface[] interfaces = new UsbInterface[configurations[i].length];
            for (int j = 0; j < interfaces.length; j++) {
                interfaces[j] = new UsbInterface(j, 0, null, configurations[i][j], 0, 0);
            }
            usbConfigurations[i] = new UsbConfiguration(i, null, 0, 0);
            usbConfigurations[i].setInterfaces(interfaces);
        }
        return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, null, null, "1.0", usbConfigurations,
                null, false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    /**
     * The module asks first, then the shadow records the device with its grant, and the broadcast
     * reaches the module once the looper idles. The promise comes back whether or not it settled.
     */
    private JsSide.JsPromise getUsbFd(String name, UsbDevice device, boolean granted) {
        JsSide.JsPromise promise = new JsSide.JsPromise();
        module.getUsbFd(name, promise);
        usbManager.addOrUpdateUsbDevice(device, granted);
        app.sendBroadcast(new Intent("com.android.example.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        shadowOf(Looper.getMainLooper()).idle();
        return promise;
    }

    @Test
    public void getDbPathResolvesOTDbAndMakesItsFolder() {
        JsSide.JsPromise promise = new JsSide.JsPromise();
        module.getDbPath(promise);

        File db = app.getDatabasePath("OT.db");
        // The absolute path Android gives OT.db in the app's database folder, and that folder is
        // created because a fresh install may lack it.
        assertEquals(db.getAbsolutePath(), promise.value);
        assertTrue(db.getParentFile().isDirectory());
    }

    @Test
    public void getUsbDeviceListGivesDevicesWithFlattenedInterfaceClasses() {
        // The first device has two configurations, {3} and {8, 255}.
        usbManager.addOrUpdateUsbDevice(device("/dev/bus/usb/001/002", 0x1234, 0x5678, new int[]{3}, new int[]{8, 255}), false);
        usbManager.addOrUpdateUsbDevice(device("/dev/bus/usb/001/003", 0x0a0b, 0x0c0d, new int[]{2}), false);
        JsSide.JsPromise promise = new JsSide.JsPromise();
        module.getUsbDeviceList(promise);

        // The response is a two-element list: the devices, then a map of error codes.
        List<?> response = (List<?>) promise.value;
        List<Map<String, Object>> devices = new ArrayList<>();
        for (Object device : (List<?>) response.get(0)) {
            devices.add((Map<String, Object>) device);
        }
        // The shadow does not fix the order of the devices, so they are sorted by name before
        // comparing.
        devices.sort((a, b) -> ((String) a.get("name")).compareTo((String) b.get("name")));
        assertEquals(Arrays.asList(
                deviceMap("/dev/bus/usb/001/002", 0x1234, 0x5678, 3.0, 8.0, 255.0),
                deviceMap("/dev/bus/usb/001/003", 0x0a0b, 0x0c0d, 2.0)), devices);
        Map<String, Object> errors = new HashMap<>();
        errors.put("scError", 0.0);
        errors.put("mgmtError", 0.0);
        // Both error codes are 0 when listing succeeds.
        assertEquals(errors, response.get(1));
    }

    /**
     * Numbers come back as doubles, and the interface classes of all configurations are joined in
     * order into one list, such as 3, 8, 255.
     */
    private static Map<String, Object> deviceMap(String name, int vendorId, int productId, Double... interfaceClasses) {
        Map<String, Object> map = new HashMap<>();
        map.put("name", name);
        map.put("vendorId", (double) vendorId);
        map.put("productId", (double) productId);
        map.put("interfaceClasses", Arrays.asList(interfaceClasses));
        return map;
    }

    @Test
    public void getUsbFdResolvesGrantedFdAndReleaseClosesIt() {
        UsbDevice device = device("/dev/bus/usb/001/002", 1, 2, new int[]{3});
        // Registered without permission so the module can find the device by name before the grant
        // arrives.
        usbManager.addOrUpdateUsbDevice(device, false);
        JsSide.JsPromise promise = getUsbFd(device.getDeviceName(), device, true);

        Map<?, ?> connections = ReflectionHelpers.getField(
                ReflectionHelpers.getField(module, "m_usbConnector"), "m_activeConnections");
        // The first descriptor handle is 0, and its connection stays tracked until releaseUsbFd(0)
        // removes it.
        assertEquals(0, promise.value);
        assertEquals(1, connections.size());
        module.releaseUsbFd(0);
        assertTrue(connections.isEmpty());
    }

    @Test
    public void getUsbFdRejectsUnknownDeviceAndDeniedPermission() {
        UsbDevice device = device("/dev/bus/usb/001/002", 1, 2, new int[]{3});
        // An unknown name rejects with code device even though the helper then grants permission;
        // a known device with permission denied rejects with perm.
        assertEquals("device", getUsbFd("/dev/bus/usb/009/009", device, true).code);
        assertEquals("perm", getUsbFd(device.getDeviceName(), device, false).code);
    }

    @Test
    public void getUsbFdCallsForTwoDevicesEachTakeTheirOwnResult() {
        UsbDevice first = device("/dev/bus/usb/001/002", 1, 2, new int[]{3});
        UsbDevice second = device("/dev/bus/usb/001/003", 3, 4, new int[]{3});
        usbManager.addOrUpdateUsbDevice(first, false);
        usbManager.addOrUpdateUsbDevice(second, false);
        JsSide.JsPromise firstPromise = new JsSide.JsPromise();
        module.getUsbFd(first.getDeviceName(), firstPromise);
        JsSide.JsPromise secondPromise = getUsbFd(second.getDeviceName(), second, false);

        // The second device's denial settles only its own promise; the first stays pending until a
        // broadcast names its own device.
        assertFalse(firstPromise.settled);
        assertEquals("perm", secondPromise.code);
        assertEquals("perm", getUsbFd(first.getDeviceName(), first, false).code);
        assertEquals("perm", firstPromise.code);
    }

    @Test
    public void attachIntentAndDetachBroadcastEmitDevicesChanged() {
        // A VIEW intent emits nothing, while the attach intent and the detach broadcast each emit
        // devicesChanged with no payload, hence exactly two events.
        js.activity.newIntent(new Intent(Intent.ACTION_VIEW));
        js.activity.newIntent(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, js.events.size());
        assertArrayEquals(new Object[]{"devicesChanged", null}, js.events.get(0));
        assertArrayEquals(new Object[]{"devicesChanged", null}, js.events.get(1));
    }
}
