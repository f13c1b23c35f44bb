/*
 * Launches MainActivity through JsSide and checks what the app sets up on start: the main
 * component key is run exactly once, each of the three modules from OTPackage is in the context,
 * and the three notification channels exist with low, default and high importance.
 */
package ro.fenrelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startRunsMainComponentWithModulesAndChannels() {
        JsSide js = new JsSide().start();

        // singletonList checks both the key and the count, so a second runApplication call would
        // fail here.
        assertEquals(Collections.singletonList("fenrelor"), js.runApplications);
        assertNotNull(js.module(OTNativeAppModule.class));
        assertNotNull(js.module(OTIOManager.class));
        assertNotNull(js.module(OTAndroidServiceManager.class));
        NotificationManager notificationManager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertEquals(NotificationManager.IMPORTANCE_LOW,
                notificationManager.getNotificationChannel("filestore_download_progress").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT,
                notificationManager.getNotificationChannel("filestore_download_result").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                notificationManager.getNotificationChannel("filestore_upload_result").getImportance());
    }
}
