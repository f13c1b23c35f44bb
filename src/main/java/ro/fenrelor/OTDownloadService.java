/*
 * Android service that runs a headless JS task built from the extras
 * OTAndroidServiceManager.startDownloadService puts in its start intent. JS can also bind to it
 * and move it into or out of the foreground through OTDownloadServiceBinder. It also defines the
 * two download notification channels.
 */
package ro.fenrelor;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.NonNull;

import com.facebook.react.HeadlessJsTaskService;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

import java.util.ArrayList;
import java.util.List;

public class OTDownloadService extends HeadlessJsTaskService {
    public static final String FILE_DOWNLOAD_PROGRESS_CHANNEL_ID = "filestore_download_progress";
    public static final String FILE_DOWNLOAD_RESULT_CHANNEL_ID = "filestore_download_result";

    @Override
    protected HeadlessJsTaskConfig getTaskConfig(Intent intent) {
        Bundle extras = intent.getExtras();
        // Missing extras or a missing args bundle return null, and HeadlessJsTaskService then
        // starts no task for that intent.
        if (extras == null || !extras.containsKey("args")) {
            return null;
        }
        Bundle bundle = extras.getBundle("args");
        if (bundle == null)
            return null;
        String taskName = extras.getString("taskName", "DownloadTask");
        WritableMap data = Arguments.fromBundle(bundle);
        // A timeout of 0 means the task is not cut off by time, and true lets it run while the app
        // is in the foreground.
        return new HeadlessJsTaskConfig(taskName, data, 0, true);
    }

    /**
     * Builds the channels without registering them, so the caller must pass them to
     * NotificationManager. The progress channel uses low importance, so its updates make no sound.
     */
    public static List<NotificationChannel> createNotificationChannels(Context context) {
        ArrayList<NotificationChannel> channels = new ArrayList<>();

        NotificationChannel downloadProgressChannel = new NotificationChannel(FILE_DOWNLOAD_PROGRESS_CHANNEL_ID, context.getString(R.string.download_progress_channel_name), NotificationManager.IMPORTANCE_LOW);
        downloadProgressChannel.setDescription(context.getString(R.string.download_progress_channel_desc));

        NotificationChannel downloadResultChannel = new NotificationChannel(FILE_DOWNLOAD_RESULT_CHANNEL_ID, context.getString(R.string.download_result_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
        downloadResultChannel.setDescription(context.getString(R.string.download_result_channel_desc));

        channels.add(downloadProgressChannel);
        channels.add(downloadResultChannel);

        return channels;
    }

    @NonNull
    @Override
    public IBinder onBind(Intent intent) {
        return new OTDownloadServiceBinder(this);
    }
}
