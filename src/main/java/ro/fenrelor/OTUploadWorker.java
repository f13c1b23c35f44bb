/*
 * Declares an upload worker that runs the JavaScript task "UploadTask" through a headless React
 * Native task, inheriting the work handling from HeadlessJSWorker. It also builds the notification
 * channel that upload result notifications are posted to.
 */
package ro.fenrelor;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.WorkerParameters;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

import java.util.ArrayList;
import java.util.List;

public class OTUploadWorker extends HeadlessJSWorker {

    public static final String UPLOAD_RESULT_CHANNEL_ID = "filestore_upload_result";

    public OTUploadWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @Override
    protected HeadlessJsTaskConfig getTaskConfig() {
        // The arguments are the task key, an empty data map, a timeout of 0 (no timeout in React
        // Native's headless tasks) and true, so the task may also run while the app is in the
        // foreground.
        return new HeadlessJsTaskConfig(
                "UploadTask", Arguments.createMap(), 0, true);
    }

    /**
     * Returns a one-element list with the high-importance upload result channel.
     */
    public static List<NotificationChannel> createNotificationChannels(Context context) {
        NotificationChannel uploadNotificationChannel = new NotificationChannel(UPLOAD_RESULT_CHANNEL_ID,
                context.getString(R.string.upload_result_channel_name),
                NotificationManager.IMPORTANCE_HIGH);
        uploadNotificationChannel.setDescription(context.getString(R.string.upload_result_channel_desc));

        ArrayList<NotificationChannel> out = new ArrayList<>();
        out.add(uploadNotificationChannel);
        return out;
    }
}
