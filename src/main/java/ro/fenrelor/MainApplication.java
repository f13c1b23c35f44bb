/*
 * Application that gives React Native a host whose only package is OTPackage. At startup it
 * gathers the notification channels of the download service and of the upload worker and registers
 * them all in one call to the notification manager.
 */
package ro.fenrelor;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {
    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
            return Collections.singletonList(new OTPackage());
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Creating a channel whose id already exists does not change its importance, so repeating
        // this on every process start is harmless.
        List<NotificationChannel> channels = new ArrayList<>(OTDownloadService.createNotificationChannels(this));
        channels.addAll(OTUploadWorker.createNotificationChannels(this));
        getSystemService(NotificationManager.class).createNotificationChannels(channels);
    }
}
