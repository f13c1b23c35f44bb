/*
 * Callbacks that report whether creating the native app succeeded.
 */
package ro.fenrelor;

public interface OnAppInitDelegate {

    void success(OTNativeApp app, String wipeState);
    void error(OTNativeAppCreationException error);
}
