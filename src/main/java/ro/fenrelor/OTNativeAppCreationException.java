/*
 * Checked exception for native app creation failures; it prefixes the message with a fixed marker.
 */
package ro.fenrelor;

public class OTNativeAppCreationException extends Exception {
    OTNativeAppCreationException(String error) {
        super("During native init: " + error);
    }
}
