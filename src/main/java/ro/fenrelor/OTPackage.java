/*
 * Supplies the three native modules that the React context exposes to JS, all built on the given
 * context; each call builds new instances in a new list.
 */
package ro.fenrelor;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

public class OTPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new OTNativeAppModule(reactContext));
        modules.add(new OTIOManager(reactContext));
        modules.add(new OTAndroidServiceManager(reactContext));
        return modules;
    }
}
