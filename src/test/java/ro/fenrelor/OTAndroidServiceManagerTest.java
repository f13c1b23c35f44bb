/*
 * Drives the service manager module as JS would, against Robolectric shadows of services,
 * notifications and a test WorkManager. Each test gets a fresh test WorkManager before JsSide
 * starts the activity, so the module's context exists from the start. Robolectric only records
 * service starts and binds, so download tests build or bind OTDownloadService by hand and read the
 * resulting headless tasks from JsSide. Notification tests read posted notifications back from the
 * shadow manager, and the upload test advances the work's delay and constraints with TestDriver.
 */
package ro.fenrelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.content.ContextCompat;
import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.jstasks.HeadlessJsTaskContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class OTAndroidServiceManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private JsSide js;
    private OTAndroidServiceManager module;

    @Before
    public void start() {
        // Installs a WorkManager for this app that runs on a synchronous executor, so work can be
        // inspected and driven by TestDriver.
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        js = new JsSide().start();
        module = js.module(OTAndroidServiceManager.class);
    }

    /**
     * Turns alternating key and value arguments into a ReadableMap, as a JS object literal reaches
     * the module; for example jsObject("size", 3) gives {size: 3}. An odd count throws at the last
     * key, and a non-String key throws ClassCastException.
     */
    private static ReadableMap jsObject(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return Arguments.makeNativeMap(map);
    }

    /**
     * Runs what is queued on the paused main looper, such as service connection callbacks and work
     * started by the test WorkManager.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void constantsAreTheRegisteredChannelIds() {
        Map<String, Object> constants = module.getConstants();

        // The module exposes exactly three constants, and the loop checks that every channel id
        // among them was registered at startup.
        assertEquals(3, constants.size());
        NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
        assertEquals(OTDownloadService.FILE_DOWNLOAD_PROGRESS_CHANNEL_ID, constants.get("FILE_DOWNLOAD_PROGRESS_CHANNEL"));
        assertEquals(OTDownloadService.FILE_DOWNLOAD_RESULT_CHANNEL_ID, constants.get("FILE_DOWNLOAD_RESULT_CHANNEL"));
        assertEquals(OTUploadWorker.UPLOAD_RESULT_CHANNEL_ID, constants.get("UPLOAD_RESULT_CHANNEL"));
        for (Object channelId : constants.values()) {
            assertNotNull(notificationManager.getNotificationChannel((String) channelId));
        }
    }

    @Test
    public void startDownloadServiceRunsHeadlessTaskWithArgs() {
        JsSide.JsPromise promise = new JsSide.JsPromise();
        module.startDownloadService("FetchTask", jsObject("url", "http://a/b", "nested", jsObject("size", 3)), promise);
        // The start is only recorded, so the test builds the service from that intent and delivers
        // one start command itself.
        Intent intent = shadowOf(app).getNextStartedService();
        Robolectric.buildService(OTDownloadService.class, intent).create().startCommand(0, 1);

        assertTrue(promise.settled);
        // The promise resolves with null rather than with any value.
        assertNull(promise.value);
        Map<String, Object> nested = new HashMap<>();
        // Numbers cross the bridge as doubles, so the nested 3 comes back as 3.0.
        nested.put("size", 3.0);
        Map<String, Object> data = new HashMap<>();
        data.put("url", "http://a/b");
        data.put("nested", nested);
        assertEquals(1, js.headlessTasks.size());
        // Slot 0 is the task id, which is not fixed, so only the key and data in slots 1 and 2 are
        // compared.
        assertEquals(Arrays.asList("FetchTask", data), Arrays.asList(js.headlessTasks.get(0)).subList(1, 3));
    }

    @Test
    public void downloadServiceDefaultsTaskNameAndNeedsArgs() {
        // A bundle of args without taskName starts a task under the default name DownloadTask. An
        // intent that has taskName but no args starts nothing, so only one task is recorded in
        // total.
        Intent withArgs = new Intent(app, OTDownloadService.class).putExtra("args", new Bundle());
        Robolectric.buildService(OTDownloadService.class, withArgs).create().startCommand(0, 1);
        Intent withoutArgs = new Intent(app, OTDownloadService.class).putExtra("taskName", "FetchTask");
        Robolectric.buildService(OTDownloadService.class, withoutArgs).create().startCommand(0, 2);

        assertEquals(1, js.headlessTasks.size());
        assertEquals("DownloadTask", js.headlessTasks.get(0)[1]);
    }

    @Test
    public void boundServiceGoesIntoAndOutOfForeground() {
        OTDownloadService service = Robolectric.setupService(OTDownloadService.class);
        Intent intent = new Intent(app, OTDownloadService.class);
        // Tells the shadow which binder bindService returns for this intent, so the module
        // connects to this service instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app, OTDownloadService.class), service.onBind(intent));
        JsSide.JsPromise first = new JsSide.JsPromise();
        JsSide.JsPromise second = new JsSide.JsPromise();
        module.bindDownloadService(first);
        module.bindDownloadService(second);
        // Connections arrive on the main looper, and after idling each bind has resolved with its
        // own handle, 1 then 2, which later calls pass back.
        idle();
        assertEquals(1, first.value);
        assertEquals(2, second.value);

        // Handle 2 picks the service bound second; the notification id, title and text all come
        // from the map.
        module.startForeground(2, jsObject("notificationId", 7, "channelId", OTDownloadService.FILE_DOWNLOAD_PROGRESS_CHANNEL_ID,
                "title", "Downloading", "text", "map.bin"));
        ShadowService shadowService = shadowOf(service);
        assertEquals(7, shadowService.getLastForegroundNotificationId());
        Notification notification = shadowService.getLastForegroundNotification();
        assertEquals("Downloading", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("map.bin", notification.extras.getString(Notification.EXTRA_TEXT));

        module.stopForeground(2);
        // Stopping foreground through handle 2 also removes the foreground notification.
        assertTrue(shadowService.isForegroundStopped());
        assertTrue(shadowService.getNotificationShouldRemoved());
        module.unbindDownloadService(2);
        // Only the connection behind handle 2 is unbound; handle 1 stays bound.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void showNotificationPostsProgressNotificationThatOpensMainActivity() {
        module.showNotification(jsObject("notificationId", 4, "channelId", OTDownloadService.FILE_DOWNLOAD_RESULT_CHANNEL_ID,
                "title", "Download", "text", "map.bin",
                "progressInfo", jsObject("progressMax", 100, "progressValue", 40.9, "indeterminate", false)));

        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(4);
        assertEquals(OTDownloadService.FILE_DOWNLOAD_RESULT_CHANNEL_ID, notification.getChannelId());
        assertEquals("Download", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("map.bin", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(100, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // progressValue 40.9 is posted as 40, so the fraction is dropped rather than rounded.
        assertEquals(40, notification.extras.getInt(Notification.EXTRA_PROGRESS));
        assertFalse(notification.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));
        // The notification also gets the app's small icon and main color, and tapping it opens
        // MainActivity.
        assertEquals(R.drawable.ic_ot_notification, notification.getSmallIcon().getResId());
        assertEquals(ContextCompat.getColor(app, R.color.otMainColor), notification.color);
        assertEquals(new ComponentName(app, MainActivity.class),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent());
    }

    @Test
    public void notificationProgressNeedsProgressInfoAndDefaultsItsFields() {
        module.showNotification(jsObject("notificationId", 1, "channelId", OTUploadWorker.UPLOAD_RESULT_CHANNEL_ID, "title", "Plain"));
        module.showNotification(jsObject("notificationId", 2, "channelId", OTUploadWorker.UPLOAD_RESULT_CHANNEL_ID, "title", "Busy",
                "progressInfo", jsObject("indeterminate", true)));

        NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
        Bundle plain = shadowOf(notificationManager).getNotification(1).extras;
        // With no text and no progressInfo, the notification carries no text extra.
        assertNull(plain.getCharSequence(Notification.EXTRA_TEXT));
        Bundle busy = shadowOf(notificationManager).getNotification(2).extras;
        // The -1 default would show an absent extra; 0 means progressInfo set progress with a
        // missing max defaulted to 0, while indeterminate stays true.
        assertEquals(0, busy.getInt(Notification.EXTRA_PROGRESS_MAX, -1));
        assertTrue(busy.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));
    }

    @Test
    public void uploadWorkRunsUploadTaskAfterDelayAndNetwork() throws Exception {
        // Both calls use one unique work name, and the 15-minute delay checked below shows the
        // first request is kept rather than replaced by the 30-minute one.
        module.scheduleFilesUploadTask(15);
        module.scheduleFilesUploadTask(30);
        // The task still runs below after the context is destroyed, so the worker does not depend
        // on the context that start created.
        js.reactInstanceManager.destroy();
        List<WorkInfo> works = WorkManager.getInstance(app).getWorkInfosForUniqueWork("otUploadFilesWork").get();
        assertEquals(1, works.size());
        WorkInfo work = works.get(0);
        assertEquals(TimeUnit.MINUTES.toMillis(15), work.getInitialDelayMillis());
        // The work waits for any connected network.
        assertEquals(NetworkType.CONNECTED, work.getConstraints().getRequiredNetworkType());

        TestDriver testDriver = WorkManagerTestInitHelper.getTestDriver(app);
        // TestDriver marks the delay and constraints as met, and idle lets the worker start the
        // UploadTask headless task.
        testDriver.setInitialDelayMet(work.getId());
        testDriver.setAllConstraintsMet(work.getId());
        idle();
        assertEquals(1, js.headlessTasks.size());
        assertEquals("UploadTask", js.headlessTasks.get(0)[1]);
        // The work stays RUNNING while its headless task is active.
        assertEquals(WorkInfo.State.RUNNING, WorkManager.getInstance(app).getWorkInfoById(work.getId()).get().getState());

        // Finishing the task by the id in slot 0 is what lets the work succeed.
        HeadlessJsTaskContext.getInstance(js.context()).finishTask((Integer) js.headlessTasks.get(0)[0]);
        assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.getInstance(app).getWorkInfoById(work.getId()).get().getState());
    }

    @Test
    public void isActivityAttachedOnlyWhileResumed() {
        JsSide.JsPromise resumed = new JsSide.JsPromise();
        module.isActivityAttached(resumed);
        // Pausing the activity flips the same query to false, so the answer follows resume and
        // pause rather than the activity merely existing.
        js.activity.pause();
        JsSide.JsPromise paused = new JsSide.JsPromise();
        module.isActivityAttached(paused);

        assertEquals(true, resumed.value);
        assertEquals(false, paused.value);
    }

    @Test
    public void waitForInternetConnectivityResolvesOncePortalAnswersOffTheModulesThread() throws Exception {
        CompletableFuture<Thread> resolvedOn = new CompletableFuture<>();
        module.waitForInternetConnectivity(new JsSide.JsPromise() {
            @Override
            public void resolve(Object value) {
                // Completes with the resolving thread only when resolve got null; any other value
                // completes with null and fails assertNotNull below.
                resolvedOn.complete(value == null ? Thread.currentThread() : null);
            }
        });

        // Waits up to 30 seconds and throws TimeoutException if resolve is never called.
        Thread thread = resolvedOn.get(30, TimeUnit.SECONDS);
        assertNotNull(thread);
        // The promise is resolved on a thread other than the test thread that called the module.
        assertNotEquals(Thread.currentThread(), thread);
    }
}
