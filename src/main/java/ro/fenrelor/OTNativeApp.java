/*
 * Java handle for a native app object; the constructor passes a task handle to native initialize.
 */
package ro.fenrelor;

public class OTNativeApp {
    private long peer;

    OTNativeApp(long task) {
        initialize(task);
    }

    static {
        System.loadLibrary("otnativeapp");
    }

    private native void initialize(long task);

    public native void dispose();

    public native void dispatchCommand(String command);
}
