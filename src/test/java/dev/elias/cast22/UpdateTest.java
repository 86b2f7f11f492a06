package dev.elias.cast22;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    static final String APK = "https://updates.example/downloads/cast22-1.1.apk";
    static final String VALID = "{\"schemaVersion\":1,\"packageId\":\"com.example.cast22\",\"versionCode\":2," +
        "\"minSdk\":24,\"versionName\":\"1.1\",\"apkUrl\":\"" + APK + "\",\"sha256\":\"" + "ab".repeat(32) +
        "\",\"releaseNotes\":\"Faster start\"}";

    @After public void stop() {
        Start.stop();
    }

    private static ReleaseUpdate parse(String body) {
        return UpdateCheck.parse(body.getBytes(StandardCharsets.UTF_8), 1, 35);
    }

    @Test public void updateDialogFromFeed() throws Exception {
        Path release = Files.createTempFile("release", ".json");
        HttpsServer server = UpdateServer.start(release);
        try {
            Files.writeString(release, VALID);
            for (int choice : new int[] {R.id.update_later, R.id.update_download}) {
                MainActivity activity = Start.launch(true);
                Start.until(() -> activity.findViewById(R.id.update_later) != null);
                String shown = Start.texts(activity.getWindow().getDecorView());
                assertTrue(shown.contains("Update available\nVersion 1.1\nFaster start"));
                activity.findViewById(choice).performClick();
                assertNull(activity.findViewById(R.id.dialog_title));
                Start.stop();
            }
            Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(APK, view.getDataString());

            Files.delete(release);
            MainActivity activity = Start.launch(true);
            for (int i = 0; i < 15; i++) {
                Start.idle(100);
                Thread.sleep(100);
            }
            assertNull(activity.findViewById(R.id.dialog_title));
        } finally {
            server.stop(0);
        }
    }

    @Test public void parseRules() {
        assertEquals(new ReleaseUpdate("1.1", 2, APK, "Faster start", "ab".repeat(32)), parse(VALID));
        String[][] changes = {
            {"com.example.cast22", "dev.elias.cast22"}, {"\"versionCode\":2", "\"versionCode\":1"},
            {"\"minSdk\":24", "\"minSdk\":36"}, {"https:", "http:"}, {"example/", "example.org/"},
            {"example/", "example:8443/"}, {".apk\"", ".apk?v=1\""}, {"/downloads/", "/files/"},
            {".apk\"", ".zip\""}, {"\"ab", "\"xb"}, {"start\"}", "start\"} {}"},
            {"\"versionCode\":2", "\"versionCode\":2.0"}, {"\"versionCode\":2", "\"versionCode\":\"2\""},
            {"\"1.1\"", "\"1.\\u00011\""}, {"start\"}", "start\"}" + " ".repeat(33_000)},
        };
        for (String[] change : changes) assertNull(change[1], parse(VALID.replace(change[0], change[1])));
        byte[] malformed = VALID.replace("Faster", "Fast?r").getBytes(StandardCharsets.UTF_8);
        malformed[VALID.indexOf("Faster") + 4] = (byte) 0xc3;
        assertNull(UpdateCheck.parse(malformed, 1, 35));
    }

    @Test public void readBodyLimits() throws Exception {
        assertEquals(UpdateCheck.MAX_BYTES, UpdateCheck.readBody(new ByteArrayInputStream(new byte[UpdateCheck.MAX_BYTES]), -1, Long.MAX_VALUE).length);
        assertThrows(IllegalArgumentException.class,
            () -> UpdateCheck.readBody(new ByteArrayInputStream(new byte[0]), UpdateCheck.MAX_BYTES + 1, Long.MAX_VALUE));
        assertThrows(IllegalArgumentException.class,
            () -> UpdateCheck.readBody(new ByteArrayInputStream(new byte[UpdateCheck.MAX_BYTES + 1]), -1, Long.MAX_VALUE));
    }
}
