package app.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Date;

import pl.bramevex.interspeech2022.R;
import stub.StubServer;
import stub.StubSupport;

@RunWith(RobolectricTestRunner.class)
public class BaseUtilsTest {

    @Test
    public void dayBoundsAreTodaysFirstAndLastSecond() {
        Date start = DimensionUtils.getDayStart();
        Date end = DimensionUtils.getDayEnd();
        Calendar today = Calendar.getInstance();
        Calendar c = Calendar.getInstance();
        c.setTime(start);
        assertEquals(today.get(Calendar.DAY_OF_YEAR), c.get(Calendar.DAY_OF_YEAR));
        assertEquals(0, c.get(Calendar.HOUR_OF_DAY) + c.get(Calendar.MINUTE) + c.get(Calendar.SECOND));
        // The server paths use whole seconds: the day is [start, start + 86400 s - 1].
        assertEquals(start.getTime() / 1000 + 86399, end.getTime() / 1000);
        assertTrue(start.getTime() <= System.currentTimeMillis() && System.currentTimeMillis() <= end.getTime());
    }

    @Test
    public void newerVersionIsAnnouncedOnce() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StubServer server = StubSupport.start(context);
        String master;
        try {
            master = AppUpdateUtils.getMasterServer(context.getResources().getStringArray(R.array.master_servers));
        } finally {
            server.stop();
        }
        assertEquals("1.1", master);
        assertEquals("1.0", AppUpdateUtils.getStoredServer(context));
        assertTrue(AppUpdateUtils.isNewerVersion(context, "1.0", master));
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        AppUpdateUtils.showUpdateNotification("msg", "title", "flow", android.R.drawable.ic_dialog_info, 2, context, nm);
        assertEquals("title", shadowOf(nm).getNotification(2).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(AppUpdateUtils.CHANNEL_ID, nm.getNotificationChannel(AppUpdateUtils.CHANNEL_ID).getId());

        assertFalse(AppUpdateUtils.isNewerVersion(context, AppUpdateUtils.getStoredServer(context), master));
        assertFalse(AppUpdateUtils.isNewerVersion(context, "1.0", "1"));
        assertFalse(AppUpdateUtils.isNewerVersion(context, "1.10", "1.9"));
        assertTrue(AppUpdateUtils.isNewerVersion(context, "1.9", "1.10"));
        assertEquals("1.10", AppUpdateUtils.getStoredServer(context));
        assertFalse(AppUpdateUtils.isNewerVersion(context, AppUpdateUtils.getStoredServer(context), "1.10"));
        assertTrue(AppUpdateUtils.isNewerVersion(context, "1.10", "2.0-beta"));
    }
}
