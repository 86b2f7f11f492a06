/*
 * Drives MainActivity through the launch helpers in Start and checks what the home screen shows:
 * the receiver name, the status label and the Pause/Resume label. It also checks the service's
 * foreground notification and the port's state through ReceiverService.instance. Each test
 * launches its own activity and service, and the @After hook tears both down so the next test
 * starts fresh.
 */
package dev.elias.cast22;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.widget.TextView;

import java.io.IOException;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @After public void stop() {
        // Destroys the surface, activity and service that the launch created, so no listener or
        // port carries over into the next test.
        Start.stop();
    }

    /**
     * Shared with the other tests, which read home-screen labels through it.
     */
    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test public void startShowsReadyReceiverInForeground() throws Exception {
        MainActivity activity = Start.ready();
        assertEquals("22Cast Living Room", text(activity, R.id.device_name));
        // The notification's content intent must open MainActivity, which ties the foreground
        // service to this screen.
        Notification notification = shadowOf(Start.service.get()).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test public void startWithoutWifiShowsError() throws Exception {
        MainActivity activity = Start.launch(false);
        Start.until(() -> text(activity, R.id.status_label)
            .equals("Connect this screen to Wi-Fi or Ethernet"));
    }

    @Test public void pauseResumeAndRestart() throws Exception {
        MainActivity activity = Start.ready();
        int port = Integer.parseInt(ReceiverService.instance.snapshot().getString("port"));
        activity.findViewById(R.id.action_pause).performClick();
        Start.until(() -> text(activity, R.id.status_label).equals("Receiver paused"));
        assertEquals("Resume", text(activity, R.id.action_pause));
        // Connecting to the old port fails while the receiver is paused, which shows the listener
        // was closed and not just ignored.
        assertThrows(IOException.class, () -> new Socket("127.0.0.1", port).close());
        activity.findViewById(R.id.action_pause).performClick();
        Start.until(() -> text(activity, R.id.status_label).equals("Ready to connect"));
        String resumed = ReceiverService.instance.snapshot().getString("port");
        activity.findViewById(R.id.action_restart).performClick();
        // Restart is confirmed by the snapshot's port changing from the one seen after resume, and
        // then the status returning to ready.
        Start.until(() -> !ReceiverService.instance.snapshot().optString("port").equals(resumed));
        Start.until(() -> text(activity, R.id.status_label).equals("Ready to connect"));
    }
}
