/*
 * ServiceConnection that keeps the OTDownloadServiceBinder of a bound service and runs its
 * callback on the first connect only, then drops it. getBinder returns null before the first
 * connect and after a disconnect.
 */
package ro.fenrelor;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public class OTDownloadServiceConnection implements ServiceConnection {
    private OTDownloadServiceBinder m_binder;
    private Runnable m_onConnected;

    OTDownloadServiceConnection(Runnable onConnected) {
        m_onConnected = onConnected;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        m_binder = (OTDownloadServiceBinder) binder;
        if (m_onConnected != null) {
            m_onConnected.run();
            m_onConnected = null;
        }
    }

    public final OTDownloadServiceBinder getBinder() {
        return m_binder;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        m_binder = null;
    }
}
