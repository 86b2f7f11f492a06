/*
 * Plays a sender against the running receiver over loopback and checks what reaches the screen,
 * the decoder and the audio track. Helper byte arrays build H.264 access units whose last byte is
 * a marker. The codec registered by decoded records each marker, so the order of received frames
 * can be asserted. AudioWrites shadows AudioTrack's short[] write so that PCM output can be
 * recorded. The last test drives VideoDecoder directly with a null surface, to check which frames
 * it passes on.
 */
package dev.elias.cast22;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

import stubs.Sender;

@RunWith(RobolectricTestRunner.class)
public class StreamTest {
    /**
     * Used as fixed parameter-set prefixes; OTHER_SPS differs from SPS, so a decoder that tracks
     * parameter sets sees a change.
     */
    static final byte[] SPS = {0, 0, 0, 1, 0x67, 0x42, 0, 0x1f};
    static final byte[] PPS = {0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c};
    static final byte[] OTHER_SPS = {0, 0, 0, 1, 0x67, 0x4d, 0, 0x28};

    /** Records AudioTrack's short[] writes, which ShadowAudioTrack does not see (robolectric.properties). */
    @Implements(AudioTrack.class)
    public static class AudioWrites extends ShadowAudioTrack {
        /**
         * Static and concurrent, because writes come from the audio thread while the test thread
         * reads them; audioPlaysUnlessOff clears the list before it starts.
         */
        static final List<String> writes = new CopyOnWriteArrayList<>();
        @RealObject AudioTrack track;

        /**
         * Records each write as "rate/channels[samples]" and reports every sample written, so the
         * caller never retries.
         */
        @Implementation protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            short[] samples = java.util.Arrays.copyOfRange(data, offset, offset + size);
            writes.add(track.getSampleRate() + "/" + track.getChannelCount() + java.util.Arrays.toString(samples));
            return size;
        }
    }

    /** An access unit of one NAL unit of the given type, ending in a marker byte the codec records. */
    static byte[] slice(int type, int marker) {
        // A four-byte start code, a header with the type OR-ed into its low bits, one fixed byte,
        // then the marker as the final byte that the recording codec reads.
        return new byte[] {0, 0, 0, 1, (byte) (0x60 | type), (byte) 0x88, (byte) marker};
    }

    static byte[] join(byte[]... parts) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (byte[] part : parts) out.writeBytes(part);
        return out.toByteArray();
    }

    /** Registers a decoder that records the marker byte of each frame it receives. */
    static List<Integer> decoded() {
        List<Integer> markers = new CopyOnWriteArrayList<>();
        // Reads the last byte of each input buffer, which is the slice marker, since every frame
        // built here ends with a slice.
        Start.decoder((input, output) -> markers.add((int) input.get(input.limit() - 1)));
        return markers;
    }

    @After public void stop() {
        Start.stop();
    }

    private static int port() throws Exception {
        return Integer.parseInt(ReceiverService.instance.snapshot().getString("port"));
    }

    @Test public void mirroringAndDisconnect() throws Exception {
        List<Integer> markers = decoded();
        MainActivity activity = Start.ready();
        View surface = activity.findViewById(R.id.video_surface);
        View bar = activity.findViewById(R.id.stream_bar);
        try (Sender sender = new Sender("127.0.0.1", port())) {
            sender.event("mirroring", "");
            sender.size(1280, 720);
            sender.frame(join(SPS, PPS, slice(5, 1)));
            sender.frame(slice(1, 2));
            // The height bound waits for fit to run: at 1280×720 scaled to the root's width, the
            // surface becomes far shorter than the root.
            Start.until(() -> markers.size() == 2 && bar.isShown() && surface.getLayoutParams().height < 400);
            assertEquals(List.of(1, 2), markers);
            FrameLayout.LayoutParams size = (FrameLayout.LayoutParams) surface.getLayoutParams();
            View root = (View) surface.getParent();
            // 1280:720 reduces to 16:9, so this cross-multiplication checks that the aspect ratio
            // survived rounding; the root's shape makes width the limiting side.
            assertEquals(size.width * 9, size.height * 16);
            assertEquals(root.getWidth(), size.width);
            assertEquals(Gravity.CENTER, size.gravity);
            assertTrue(surface.isShown());
            assertFalse(activity.findViewById(R.id.home).isShown());
            assertTrue(Start.texts(bar).contains("127.0.0.1"));
            activity.findViewById(R.id.disconnect).performClick();
            Start.until(() -> !bar.isShown() && activity.findViewById(R.id.home).isShown());
            // -1 means the receiver closed the connection after Disconnect was clicked.
            assertEquals(-1, sender.read());
        }
    }

    @Test public void audioPlaysUnlessOff() throws Exception {
        AudioWrites.writes.clear();
        MainActivity activity = Start.ready();
        try (Sender sender = new Sender("127.0.0.1", port())) {
            sender.event("audio", "");
            sender.pcm(new short[] {1, -2, 300, -32768}, 22050, 2);
            Start.until(() -> !AudioWrites.writes.isEmpty());
            assertEquals(List.of("22050/2[1, -2, 300, -32768]"), AudioWrites.writes);
        }
        ReceiverService.instance.command("settings", new JSONObject().put("name", "Den").put("audio", false));
        Start.until(() -> HomeTest.text(activity, R.id.device_name).equals("Den") &&
            HomeTest.text(activity, R.id.status_label).equals("Ready to connect"));
        try (Sender sender = new Sender("127.0.0.1", port())) {
            // With audio off, samples sent before and after the audio event still change the
            // status, but no new write reaches the track; the 300 ms sleep gives a stray write
            // time to show up before the size is checked.
            sender.pcm(new short[] {5, 6}, 22050, 2);
            sender.event("audio", "");
            Start.until(() -> HomeTest.text(activity, R.id.status_label).equals("Playing audio"));
            Thread.sleep(300);
            assertEquals(1, AudioWrites.writes.size());
        }
    }

    @Test public void pinUntilEntered() throws Exception {
        MainActivity activity = Start.ready();
        ReceiverService.instance.command("settings", new JSONObject().put("name", "Den").put("pinRequired", true));
        Start.until(() -> HomeTest.text(activity, R.id.device_name).equals("Den") &&
            HomeTest.text(activity, R.id.status_label).equals("Ready to connect"));
        View pinCode = activity.findViewById(R.id.pin_code);
        try (Sender wrong = new Sender("127.0.0.1", port())) {
            Start.until(pinCode::isShown);
            String pin = HomeTest.text(activity, R.id.pin_code);
            assertTrue(pin.matches("[0-9]{4}"));
            // Changes only the first digit, so the guess always differs: "0427" becomes "1427" and
            // "5831" becomes "0831"; the receiver then closes the connection, so read returns -1.
            wrong.pin((pin.charAt(0) == '0' ? "1" : "0") + pin.substring(1));
            assertEquals(-1, wrong.read());
        }
        Start.until(() -> !pinCode.isShown());
        try (Sender sender = new Sender("127.0.0.1", port())) {
            Start.until(pinCode::isShown);
            sender.pin(HomeTest.text(activity, R.id.pin_code));
            Start.until(() -> !pinCode.isShown() &&
                ReceiverService.instance.snapshot().optString("sender").equals("127.0.0.1"));
        }
    }

    @Test public void decoderWaitsForParameterSetsAndKeyframes() throws Exception {
        List<Integer> markers = decoded();
        // Expects markers 3, 4, 6 and 8. Marker 1 has no parameter sets, 2 has SPS but no PPS, 5
        // arrives with a changed SPS, and 7 follows the format change, so the decoder drops each
        // of those until a type-5 slice arrives.
        try (VideoDecoder decoder = new VideoDecoder(null, (width, height) -> {})) {
            decoder.frame(slice(5, 1), 0);
            decoder.frame(join(SPS, slice(5, 2)), 0);
            decoder.frame(join(PPS, slice(5, 3)), 0);
            decoder.frame(slice(1, 4), 0);
            Start.until(() -> markers.contains(4));
            decoder.frame(join(OTHER_SPS, slice(1, 5)), 0);
            decoder.frame(slice(5, 6), 0);
            Start.until(() -> markers.contains(6));
            decoder.format(640, 360);
            decoder.frame(slice(1, 7), 0);
            decoder.frame(slice(5, 8), 0);
            Start.until(() -> markers.contains(8));
            assertEquals(List.of(3, 4, 6, 8), markers);
        }
    }
}
