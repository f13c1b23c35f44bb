/*
 * Native-backed creation task: the constructor passes the DB path and both callbacks to native
 * initialize, and dispose is called at module teardown.
 */
package ro.fenrelor;

public class OTNativeAppTask {
    private long peer;

    static {
        System.loadLibrary("otnativeapp");
    }

    public OTNativeAppTask(String dbPath, OnAppInitDelegate delegate, OnStateChangedDelegate stateChangedDelegate) {
        initialize(dbPath, delegate, stateChangedDelegate);
    }

    private native void initialize(String dbPath, OnAppInitDelegate delegate, OnStateChangedDelegate stateChangedDelegate);

    public native void dispose();
}
