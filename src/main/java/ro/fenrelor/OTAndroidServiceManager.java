/*
 * Bridges JavaScript to Android services: it starts and binds OTDownloadService, switches its
 * foreground state, schedules OTUploadWorker, posts notifications and waits for network
 * reachability. Bound connections are kept in a map under ids handed out by bindDownloadService.
 * startForeground, stopForeground and unbindDownloadService look them up by that id, so JS must
 * bind and await the id before calling the other three. The connectivity check owns a lazily
 * started handler thread that onCatalystInstanceDestroy quits.
 */
package ro.fenrelor;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.module.annotations.ReactModule;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@ReactModule(name = OTAndroidServiceManager.MODULE_NAME)
public class OTAndroidServiceManager extends ReactContextBaseJavaModule {
    static final String MODULE_NAME = "OTAndroidServiceManager";

    public OTAndroidServiceManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    /**
     * Last binding id handed out; it is pre-incremented, so the first binding gets id 1.
     */
    private int m_serviceConnectionId = 0;
    /**
     * Keyed by binding id; an entry lives from bindDownloadService until unbindDownloadService
     * removes it.
     */
    private HashMap<Integer, OTDownloadServiceConnection> m_serviceConnections = new HashMap<>();
    private Handler m_connectivityHandler;

    @Override
    public Map<String, Object> getConstants() {
        // Exposes the notification channel ids so JS can pass them back as channelId when it asks
        // for notifications.
        final Map<String, Object> constants = new HashMap<>();
        constants.put("FILE_DOWNLOAD_PROGRESS_CHANNEL", OTDownloadService.FILE_DOWNLOAD_PROGRESS_CHANNEL_ID);
        constants.put("FILE_DOWNLOAD_RESULT_CHANNEL", OTDownloadService.FILE_DOWNLOAD_RESULT_CHANNEL_ID);
        constants.put("UPLOAD_RESULT_CHANNEL", OTUploadWorker.UPLOAD_RESULT_CHANNEL_ID);
        return constants;
    }

    @SuppressWarnings("unused")
    @ReactMethod
    public void startDownloadService(String taskName, ReadableMap arguments, Promise promise) {
        // The keys args and taskName must match what OTDownloadService.getTaskConfig reads;
        // without args the service gets a null config and runs no task.
        Intent intent = new Intent(getReactApplicationContext(), OTDownloadService.class);
        Bundle bundle = new Bundle();
        bundle.putBundle("args", Arguments.toBundle(arguments));
        bundle.putString("taskName", taskName);
        intent.putExtras(bundle);
        // startService can throw, for example when Android refuses to start a service while the
        // app is in the background. The exception then rejects the promise instead of escaping.
        try {
            getReactApplicationContext().startService(intent);
            promise.resolve(null);
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    @SuppressWarnings("unused")
    @ReactMethod
    public void bindDownloadService(final Promise promise) {
        // The promise resolves with this id only after the service connects, so the binder is
        // already available to startForeground and stopForeground once JS holds the id.
        final int id = ++m_serviceConnectionId;
        OTDownloadServiceConnection serviceConnection = new OTDownloadServiceConnection(new Runnable() {
            @Override
            public void run() {
                promise.resolve(id);
            }
        });
        m_serviceConnections.put(id, serviceConnection);
        Context context = getReactApplicationContext();
        context.bindService(new Intent(context, OTDownloadService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @SuppressWarnings("unused")
    @ReactMethod
    public void unbindDownloadService(int id) {
        Context context = getReactApplicationContext();
        // Removing the entry first means the id can no longer reach the service after this call.
        context.unbindService(m_serviceConnections.remove(id));
    }

    @SuppressWarnings("unused")
    @ReactMethod
    public void startForeground(int id, ReadableMap args) {
        // JS numbers arrive as doubles and the cast truncates, so 7.9 becomes notification id 7.
        int notificationId = (int) args.getDouble("notificationId");
        OTDownloadServiceConnection serviceConnection = m_serviceConnections.get(id);
        // getBinder returns the binder stored when the service connected, which is why JS waits
        // for bindDownloadService to resolve first.
        serviceConnection.getBinder().startForeground(notificationId, makeNotificationFromJsArgs(getReactApplicationContext(), args));
    }

    @SuppressWarnings("unused")
    @ReactMethod
    public void stopForeground(int id) {
        OTDownloadServiceConnection serviceConnection = m_serviceConnections.get(id);
        serviceConnection.getBinder().stopForeground();
    }

    @SuppressWarnings("unused")
    @ReactMethod
    public void scheduleFilesUploadTask(int delayMinutes) {
        // The work waits until a connected network of any kind is available.
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(OTUploadWorker.class)
                .setConstraints(constraints)
                .setInitialDelay(delayMinutes, TimeUnit.MINUTES)
                .build();
        // KEEP leaves an already pending or running otUploadFilesWork in place and drops this
        // request. So a call with 30 minutes followed by one with 0 still runs once, after about
        // 30 minutes.
        WorkManager
                .getInstance(getReactApplicationContext())
                .enqueueUniqueWork("otUploadFilesWork", ExistingWorkPolicy.KEEP, request);
    }

    @SuppressWarnings("unused")
    @ReactMethod
    public void isActivityAttached(Promise promise) {
        // Only RESUMED counts as attached; a paused or backgrounded activity gives false.
        promise.resolve(getReactApplicationContext().getLifecycleState() == LifecycleState.RESUMED);
    }

    @SuppressWarnings("unused")
    @ReactMethod
    public void waitForInternetConnectivity(final Promise promise) {
        // Up to 20 attempts, each with a 10 s reachability timeout and a 1 s pause between them,
        // so it can take about 220 s. The promise resolves with null whether or not the host was
        // ever reached. The attempts run on their own thread, not the native modules thread.
        if (m_connectivityHandler == null) {
            // Blocking isReachable calls would otherwise hold the thread that calls this method;
            // this thread lives until onCatalystInstanceDestroy quits its looper.
            HandlerThread thread = new HandlerThread("OTConnectivityCheck");
            thread.start();
            m_connectivityHandler = new Handler(thread.getLooper());
        }
        m_connectivityHandler.post(new Runnable() {
            @Override
            public void run() {
                doCheckInternet(20, promise);
            }
        });
    }

    private void doCheckInternet(final int retries, final Promise promise) {
        // Retries count down from 20, and reaching 0 ends the wait with a resolved promise, the
        // same outcome as a reachable host.
        if (retries <= 0) {
            promise.resolve(null);
            return;
        }
        try {
            // A failed lookup throws UnknownHostException, which is an IOException, and is handled
            // like an unreachable host by falling through to the retry.
            InetAddress address = InetAddress.getByName("fleet-portal.example");
            if (address.isReachable(10000)) {
                promise.resolve(null);
                return;
            }
        } catch (IOException e) {
        }

        // The retry runs on the same connectivity thread.
        m_connectivityHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                doCheckInternet(retries - 1, promise);
            }
        }, 1000);
    }

    @Override
    public void onCatalystInstanceDestroy() {
        if (m_connectivityHandler != null) {
            // Quitting the looper ends the thread and discards any retry still queued on it.
            m_connectivityHandler.getLooper().quit();
        }
    }

    @SuppressWarnings("unused")
    @ReactMethod
    void showNotification(ReadableMap args) {
        int notificationId = (int) args.getDouble("notificationId");
        ReactApplicationContext context = getReactApplicationContext();
        // Reusing a notificationId replaces the notification already shown under that id.
        NotificationManagerCompat.from(context).notify(notificationId, makeNotificationFromJsArgs(context, args));
    }

    /**
     * channelId and title are required keys and text is optional. The presence of progressInfo
     * alone turns the progress bar on; inside it, a missing progressMax or progressValue defaults
     * to 0 and a missing indeterminate to false. For example, progressInfo {progressMax: 100,
     * progressValue: 40} gives setProgress(100, 40, false).
     */
    private static Notification makeNotificationFromJsArgs(Context context, ReadableMap args) {
        int max = 0, value = 0;
        boolean indeterminate = false, noProgress = true;

        String channelId = args.getString("channelId");
        String title = args.getString("title");
        String text = args.hasKey("text") ? args.getString("text") : null;
        ReadableMap progressInfo = args.hasKey("progressInfo") ? args.getMap("progressInfo") : null;
        if (progressInfo != null) {
            noProgress = false;
            if (progressInfo.hasKey("progressMax"))
                max = (int) progressInfo.getDouble("progressMax");
            if (progressInfo.hasKey("progressValue"))
                value = (int) progressInfo.getDouble("progressValue");
            if (progressInfo.hasKey("indeterminate")) {
                indeterminate = progressInfo.getBoolean("indeterminate");
            }
        }

        NotificationCompat.Builder builder = makeNotification(context, channelId, title);
        if (text != null)
            builder = builder.setContentText(text);
        if (!noProgress) {
            // An empty progressInfo yields setProgress(0, 0, false), which NotificationCompat
            // treats as removing the bar.
            builder = builder.setProgress(max, value, indeterminate);
        }
        return builder.build();
    }

    private static NotificationCompat.Builder makeNotification(
            Context context, String channelId, String contentTitle) {
        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The fixed request code 1 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent, updated in place, that opens MainActivity in a new task.
        PendingIntent notificationPendingIntent = PendingIntent.getActivity(context, 1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // setOnlyAlertOnce keeps repeated progress updates under the same id silent after the
        // first one; setAutoCancel dismisses the notification when it is tapped.
        return new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_ot_notification)
                .setColor(ContextCompat.getColor(context, R.color.otMainColor))
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(notificationPendingIntent)
                .setContentTitle(contentTitle)
                .setPriority(Notification.PRIORITY_DEFAULT);
    }
}
