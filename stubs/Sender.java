/*
 * Stand-in for the phone or computer that mirrors its screen or plays audio to the TV. It speaks the
 * plain framing of stubs/cast22.c (no mirroring protocol): the PIN first when given, then events,
 * the video size, H.264 access units and 16-bit little-endian PCM.
 *
 * java stubs/Sender.java HOST PORT [pin=1234] [video=clip.h264 size=1280x720 fps=30]
 *     [audio=sound.pcm rate=48000 channels=2]
 */
package stubs;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each message goes out as a one-byte type, a four-byte big-endian length and the payload, and is
 * flushed inside a synchronized send so that the video and audio threads started by main never
 * interleave their messages. Video and audio payloads start with a wall-clock time in nanoseconds.
 * Video access units are paced at 1000/fps milliseconds each. PCM goes in 10 ms chunks of rate/100
 * × channels samples, so 48000 Hz stereo gives 960 samples per chunk. main sends its setup
 * messages before either thread starts.
 */
public final class Sender implements Closeable {
    private final Socket socket;
    private final DataOutputStream out;

    public Sender(String host, int port) throws IOException {
        socket = new Socket(host, port);
        socket.setSoTimeout(10_000);
        out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }

    private synchronized void send(int type, byte[] payload) throws IOException {
        out.writeByte(type);
        out.writeInt(payload.length);
        out.write(payload);
        out.flush();
    }

    public void pin(String pin) throws IOException {
        send('P', pin.getBytes(StandardCharsets.US_ASCII));
    }

    public void event(String kind, String value) throws IOException {
        send('E', (kind + "\n" + value).getBytes(StandardCharsets.UTF_8));
    }

    public void size(int width, int height) throws IOException {
        send('F', ByteBuffer.allocate(8).putInt(width).putInt(height).array());
    }

    /** One access unit, stamped with the wall clock. */
    public void frame(byte[] unit) throws IOException {
        send('V', ByteBuffer.allocate(8 + unit.length).putLong(now()).put(unit).array());
    }

    public void pcm(short[] samples, int rate, int channels) throws IOException {
        ByteBuffer payload = ByteBuffer.allocate(16 + samples.length * 2).putInt(rate).putInt(channels).putLong(now());
        payload.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(samples);
        send('A', payload.array());
    }

    /** The next byte from the receiver: -1 once it has closed the connection. */
    public int read() throws IOException {
        return socket.getInputStream().read();
    }

    @Override public void close() throws IOException {
        socket.close();
    }

    private static long now() {
        Instant now = Instant.now();
        return now.getEpochSecond() * 1_000_000_000L + now.getNano();
    }

    /** Splits an Annex-B stream into access units: SPS, PPS, SEI and AUD go with the slice after them. */
    static List<byte[]> accessUnits(byte[] stream) {
        List<byte[]> units = new ArrayList<>();
        int unit = 0;
        for (int i = 0; i + 3 < stream.length; i++) {
            if (stream[i] != 0 || stream[i + 1] != 0 || stream[i + 2] != 1) continue;
            int type = stream[i + 3] & 0x1f;
            int next = i + 3;
            while (next + 2 < stream.length && !(stream[next] == 0 && stream[next + 1] == 0 && stream[next + 2] == 1)) next++;
            if (next + 2 >= stream.length) next = stream.length;
            else if (stream[next - 1] == 0) next--;
            if (type >= 1 && type <= 5) {
                units.add(Arrays.copyOfRange(stream, unit, next));
                unit = next;
            }
            i = next - 1;
        }
        return units;
    }

    private static void paced(long step, int count, Task task) throws Exception {
        long start = System.currentTimeMillis();
        for (int i = 0; i < count; i++) {
            task.run(i);
            Thread.sleep(Math.max(0, start + (i + 1) * step - System.currentTimeMillis()));
        }
    }

    private interface Task { void run(int index) throws Exception; }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (int i = 2; i < args.length; i++) options.put(args[i].split("=", 2)[0], args[i].split("=", 2)[1]);
        try (Sender sender = new Sender(args[0], Integer.parseInt(args[1]))) {
            if (options.containsKey("pin")) sender.pin(options.get("pin"));
            List<Thread> streams = new ArrayList<>();
            if (options.containsKey("video")) {
                List<byte[]> units = accessUnits(Files.readAllBytes(Path.of(options.get("video"))));
                String[] size = options.getOrDefault("size", "1280x720").split("x");
                sender.event("mirroring", "");
                sender.size(Integer.parseInt(size[0]), Integer.parseInt(size[1]));
                long step = 1000 / Integer.parseInt(options.getOrDefault("fps", "30"));
                streams.add(new Thread(() -> {
                    try { paced(step, units.size(), i -> sender.frame(units.get(i))); } catch (Exception error) { error.printStackTrace(); }
                }));
            } else if (options.containsKey("audio")) {
                sender.event("audio", "");
            }
            if (options.containsKey("audio")) {
                byte[] bytes = Files.readAllBytes(Path.of(options.get("audio")));
                short[] samples = new short[bytes.length / 2];
                ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
                int rate = Integer.parseInt(options.getOrDefault("rate", "48000"));
                int channels = Integer.parseInt(options.getOrDefault("channels", "2"));
                int chunk = rate / 100 * channels;
                streams.add(new Thread(() -> {
                    try {
                        paced(10, (samples.length + chunk - 1) / chunk, i -> sender.pcm(Arrays.copyOfRange(
                            samples, i * chunk, Math.min(samples.length, (i + 1) * chunk)), rate, channels));
                    } catch (Exception error) { error.printStackTrace(); }
                }));
            }
            for (Thread stream : streams) stream.start();
            for (Thread stream : streams) stream.join();
        }
    }
}
