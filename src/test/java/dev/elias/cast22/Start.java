package dev.elias.cast22;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The start: Robolectric hosts the app, and this class does only the host's part. It puts the
 * device on Wi-Fi, gives it an H.264 decoder, launches MainActivity, creates the ReceiverService
 * that the activity asked for and the video surface, as the window system would, then idles the main looper and prints the screen's visible texts whenever they change.
 * Run: mvn -B test -Dtest=Start -Dstart.seconds=120
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    static ActivityController<MainActivity> activity;
    static ServiceController<ReceiverService> service;

    /** The host's part of a launch, shared with the tests. */
    static MainActivity launch(boolean wifi) {
        Application application = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = application.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(
            wifi ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR
        );
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        Intent intent = shadowOf(application).getNextStartedService();
        service = Robolectric.buildService(ReceiverService.class, intent).create();
        for (SurfaceHolder.Callback callback : surface().getCallbacks()) callback.surfaceCreated(surface());
        return activity.get();
    }

    /** Robolectric's default codec takes 512 bytes a buffer: real frames need more. */
    static void decoder(ShadowMediaCodec.CodecConfig.Codec codec) {
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1 << 21, 1 << 21, codec));
    }

    private static ShadowSurfaceView.FakeSurfaceHolder surface() {
        return shadowOf((SurfaceView) activity.get().findViewById(R.id.video_surface)).getFakeSurfaceHolder();
    }

    /** Launches on Wi-Fi and waits until the home screen reports the receiver ready. */
    static MainActivity ready() throws InterruptedException {
        MainActivity main = launch(true);
        until(() -> HomeTest.text(main, R.id.status_label).equals("Ready to connect"));
        return main;
    }

    static void stop() {
        if (activity == null) return;
        for (SurfaceHolder.Callback callback : surface().getCallbacks()) callback.surfaceDestroyed(surface());
        activity.pause().stop().destroy();
        service.destroy();
        activity = null;
    }

    static String texts(View view) {
        if (!view.isShown()) return "";
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            return text.length() == 0 ? "" : text + "\n";
        }
        StringBuilder value = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) value.append(texts(group.getChildAt(i)));
        }
        return value.toString();
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Idles the main looper until the condition holds, for ten seconds at most. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out");
            idle(100);
            Thread.sleep(20);
        }
    }

    @Test public void run() throws InterruptedException {
        ShadowLog.stream = System.out;
        decoder((input, output) -> {});
        MainActivity main = launch(true);
        View root = main.getWindow().getDecorView();
        long end = System.currentTimeMillis() + Long.getLong("start.seconds", 60) * 1000;
        String shown = null;
        while (System.currentTimeMillis() < end) {
            idle(100);
            String now = texts(root);
            if (!now.equals(shown)) System.out.println("--- screen ---\n" + now);
            shown = now;
            Thread.sleep(100);
        }
        stop();
    }
}
