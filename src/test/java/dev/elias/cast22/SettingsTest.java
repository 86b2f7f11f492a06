package dev.elias.cast22;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private MainActivity activity;
    private SharedPreferences preferences;

    @Before public void launch() throws Exception {
        activity = Start.ready();
        preferences = activity.getSharedPreferences("22cast", 0);
    }

    @After public void stop() {
        Start.stop();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private String shown() {
        return Start.texts(activity.getWindow().getDecorView());
    }

    @Test public void saveRefuseAndCancel() throws Exception {
        String port = ReceiverService.instance.snapshot().getString("port");
        click(R.id.dock_settings);
        ((EditText) activity.findViewById(R.id.receiver_name)).setText("Den");
        click(R.id.quality);
        click(R.id.fps);
        click(R.id.audio);
        click(R.id.save_settings);
        assertNull(activity.findViewById(R.id.dialog_title));
        Start.until(() -> HomeTest.text(activity, R.id.device_name).equals("Den"));
        assertEquals("720", preferences.getString("quality", ""));
        assertEquals(60, preferences.getInt("fps", 0));
        assertFalse(preferences.getBoolean("audio", true));
        Start.until(() -> !ReceiverService.instance.snapshot().optString("port").equals(port) &&
            HomeTest.text(activity, R.id.status_label).equals("Ready to connect"));

        click(R.id.dock_settings);
        ((EditText) activity.findViewById(R.id.receiver_name)).setText(" ");
        click(R.id.save_settings);
        assertTrue(shown().contains("Invalid receiver name"));
        click(R.id.cancel_settings);
        assertNull(activity.findViewById(R.id.dialog_title));

        click(R.id.dock_settings);
        ((EditText) activity.findViewById(R.id.receiver_name)).setText("Kitchen");
        click(R.id.cancel_settings);
        assertEquals("Den", preferences.getString("name", ""));
    }

    @Test public void commandRules() throws Exception {
        ReceiverService receiver = ReceiverService.instance;
        String euros = "€€€€€€€€€€€€€€€€";
        for (JSONObject refused : new JSONObject[] {
            new JSONObject().put("name", euros + "€"),
            new JSONObject().put("name", "Living\u0001Room"),
            new JSONObject().put("name", "Den").put("quality", "480"),
            new JSONObject().put("name", "Den").put("fps", 24),
        }) {
            assertThrows(JSONException.class, () -> receiver.command("settings", refused));
        }
        assertThrows(JSONException.class, () -> receiver.command("reboot", new JSONObject()));
        assertFalse(preferences.contains("name"));
        receiver.command("settings", new JSONObject().put("name", euros + "ab"));
        assertEquals(euros + "ab", preferences.getString("name", ""));
    }

    @Test public void panelsAndKeepAwake() throws Exception {
        String port = ReceiverService.instance.snapshot().getString("port");
        click(R.id.dock_connect);
        assertTrue(shown().contains("\"22Cast Living Room\""));
        click(R.id.close_dialog);
        assertNull(activity.findViewById(R.id.dialog_title));
        click(R.id.dock_network);
        assertTrue(shown().contains("Port: " + port));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertNull(activity.findViewById(R.id.dialog_title));
        click(R.id.dock_about);
        click(R.id.about_licenses);
        assertTrue(shown().contains("Kotlin Standard Library"));
        assertTrue(shown().contains("Apache License, Version 2.0"));

        int flag = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        Start.idle(600);
        assertTrue(shadowOf(activity.getWindow()).getFlag(flag));
        ReceiverService.instance.command("settings", new JSONObject().put("name", "Den").put("keepAwake", false));
        Start.until(() -> !shadowOf(activity.getWindow()).getFlag(flag));
        ReceiverService.instance.command("settings", new JSONObject().put("name", "Den").put("keepAwake", true));
        Start.until(() -> shadowOf(activity.getWindow()).getFlag(flag));
    }
}
