/*
 * Binder handed to in-process clients; it lets them put the bound OTDownloadService into the
 * foreground and take it out again, which also removes the notification.
 */
package ro.fenrelor;

import android.app.Notification;
import android.os.Binder;

public class OTDownloadServiceBinder extends Binder {
    OTDownloadServiceBinder(OTDownloadService service) {
        m_service = service;
    }

    private OTDownloadService m_service;

    public final void startForeground(int notificationId, Notification notification) {
        m_service.startForeground(notificationId, notification);
    }

    public final void stopForeground() {
        m_service.stopForeground(true);
    }
}
