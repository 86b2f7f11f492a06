/*
 * Runs the receiver as a foreground service and keeps its status in one JSON map that UI code
 * reads through snapshot. Restarts run on a single control thread and rebuild the native receiver
 * from saved settings. They are triggered by startup, by default-network changes and by command.
 * Native events update the map; video callbacks go to the static videoSink. PCM buffers are played
 * on a single sound thread through an AudioTrack. An epoch counter lets any reset discard buffers
 * that are already queued.
 */
package dev.elias.cast22;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReceiverService extends Service implements NativeReceiver.Sink {
    /**
     * Target for decoded video. reset is called when playback is torn down and when a flushVideo
     * event arrives.
     */
    interface VideoSink {
        void frame(byte[] data, long timestampNanos);
        void format(int width, int height);
        void reset();
    }

    /**
     * Set in onCreate and cleared first thing in onDestroy, so null means no live service.
     */
    static volatile ReceiverService instance;
    /**
     * Each use copies it into a local first, so a change to null between the check and the call
     * cannot throw.
     */
    static volatile VideoSink videoSink;

    private NativeReceiver receiver;
    private SharedPreferences preferences;
    /**
     * One thread runs every restart and the final stop, so starts and stops from network
     * callbacks, commands and destroy never overlap.
     */
    private final ExecutorService control = Executors.newSingleThreadExecutor();
    /**
     * Its single worker alone touches audioTrack, audioRate and audioChannels. The cast gives pcm
     * access to the queue length.
     */
    private final ThreadPoolExecutor sound = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
    private final Object stateLock = new Object();
    /**
     * Guarded by stateLock; set writes into it and snapshot copies it out.
     */
    private JSONObject current = new JSONObject();
    private AudioTrack audioTrack;
    private int audioRate = 0;
    private int audioChannels = 0;
    private ConnectivityManager.NetworkCallback networkCallback;
    private WifiManager.MulticastLock multicast;
    private volatile boolean destroyed = false;
    /**
     * Bumped by every reset, audio flush and destroy; a queued PCM task holding an older value
     * skips its write.
     */
    private volatile int soundEpoch = 0;
    private volatile boolean paused = false;

    @Override public void onCreate() {
        super.onCreate();
        instance = this;
        preferences = getSharedPreferences("22cast", MODE_PRIVATE);
        NotificationManager manager = getSystemService(NotificationManager.class);
        // NotificationChannel and the channel-id Builder exist only from API 26; older releases
        // use the plain Builder below.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(
                "receiver", "22Cast receiver", NotificationManager.IMPORTANCE_LOW
            ));
        }
        PendingIntent intent = PendingIntent.getActivity(
            this, 0, new Intent(this, MainActivity.class),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        Notification notification = (Build.VERSION.SDK_INT >= 26
            ? new Notification.Builder(this, "receiver")
            : new Notification.Builder(this))
            .setContentTitle("22Cast")
            .setContentText("AirPlay receiver is running")
            .setSmallIcon(R.drawable.icon)
            .setContentIntent(intent)
            .setOngoing(true)
            .build();
        // The overload that takes a foreground service type exists from API 29.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(22, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        } else {
            startForeground(22, notification);
        }
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        if (wifi != null) {
            multicast = wifi.createMulticastLock("22Cast discovery");
            // Not reference counted, so the single release in onDestroy frees it.
            multicast.setReferenceCounted(false);
            multicast.acquire();
        }
        // State is seeded before the receiver and network callback exist, so the first snapshot
        // already holds settings and cleared flags.
        loadSettings();
        set("platform", "android");
        set("streaming", false);
        set("video", false);
        set("pin", "");
        receiver = new NativeReceiver(this);
        ConnectivityManager connection = getSystemService(ConnectivityManager.class);
        // Both gaining and losing the default network queue a full restart, which either binds
        // again or reports the connection error, unless paused or destroyed.
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network network) {
                if (!paused && !destroyed) control.execute(ReceiverService.this::restart);
            }
            @Override public void onLost(Network network) {
                if (!paused && !destroyed) control.execute(ReceiverService.this::restart);
            }
        };
        connection.registerDefaultNetworkCallback(networkCallback);
        control.execute(this::restart);
    }

    private void loadSettings() {
        set("name", preferences.getString("name", "22Cast Living Room"));
        set("quality", preferences.getString("quality", "1080"));
        set("fps", preferences.getInt("fps", 30));
        set("audio", preferences.getBoolean("audio", true));
        set("pinRequired", preferences.getBoolean("pinRequired", false));
        set("keepAwake", preferences.getBoolean("keepAwake", true));
    }

    /**
     * A failing put is ignored and leaves the earlier value for that key in place.
     */
    private void set(String key, Object value) {
        synchronized (stateLock) {
            try { current.put(key, value); } catch (JSONException ignored) {}
        }
    }

    private void status(String state, String message) {
        set("status", state);
        set("message", message);
    }

    /**
     * True only for Wi-Fi or Ethernet; a cellular-only connection or null capabilities count as
     * disconnected.
     */
    private boolean connected() {
        ConnectivityManager manager = getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
        return capabilities != null && (
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        );
    }

    /**
     * Clears streaming state, discards playback and stops the running receiver. Then it returns
     * with a status if paused or offline, and otherwise starts a new receiver.
     */
    private void restart() {
        if (destroyed) return;
        status("starting", "Starting receiver…");
        set("streaming", false);
        set("video", false);
        set("pin", "");
        set("receiverIp", "");
        // The epoch bump inside resetPlayback makes already queued audio skip before the old
        // receiver stops.
        resetPlayback();
        receiver.stop();
        if (paused) {
            status("paused", "Receiver paused");
            return;
        }
        if (!connected()) {
            status("error", "Connect this screen to Wi-Fi or Ethernet");
            return;
        }
        // The id is generated once and stored, so restarts reuse it. Six bytes give six two-digit
        // hex groups joined by colons: 17 characters.
        String id = preferences.getString("id", null);
        if (id == null) {
            byte[] bytes = new byte[6];
            new SecureRandom().nextBytes(bytes);
            // Mark the random id as a locally administered unicast address.
            bytes[0] = (byte) 0x02;
            StringBuilder value = new StringBuilder();
            for (byte item : bytes) {
                if (value.length() > 0) value.append(':');
                // Masking with 0xff turns a negative byte such as -1 into 255, so it prints as FF
                // rather than a sign-extended value.
                value.append(String.format(Locale.US, "%02X", item & 0xff));
            }
            id = value.toString();
            preferences.edit().putString("id", id).apply();
        }
        JSONObject snapshot = snapshot();
        // Quality is kept as text and becomes the maximum height here, for example "720" becomes
        // 720.
        receiver.start(
            snapshot.optString("name"), id,
            new File(getFilesDir(), "receiver.pem").getAbsolutePath(),
            Integer.parseInt(snapshot.optString("quality", "1080")),
            snapshot.optInt("fps", 30), snapshot.optBoolean("pinRequired"),
            snapshot.optBoolean("audio", true)
        );
    }

    /**
     * Returns a deep copy, made by a string round trip, so callers cannot change the shared state.
     * It also adds network and ip; a failed lookup leaves them out but keeps the settings.
     */
    JSONObject snapshot() {
        synchronized (stateLock) {
            JSONObject value = new JSONObject();
            try {
                value = new JSONObject(current.toString());
                String address = "—";
                Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                // The last IPv4 address found on an up, non-loopback interface wins; the dash
                // stays if none is found.
                while (interfaces != null && interfaces.hasMoreElements()) {
                    NetworkInterface networkInterface = interfaces.nextElement();
                    if (!networkInterface.isUp() || networkInterface.isLoopback()) continue;
                    Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                    while (addresses.hasMoreElements()) {
                        InetAddress item = addresses.nextElement();
                        if (item instanceof Inet4Address && !item.isLoopbackAddress()) address = item.getHostAddress();
                    }
                }
                ConnectivityManager manager = getSystemService(ConnectivityManager.class);
                NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
                value.put("network", capabilities == null ? "No network" :
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? "Ethernet" : "Wi-Fi");
                // A receiverIp reported by the native side takes precedence; restart clears it to
                // empty, so the scanned address is used until a new one arrives.
                value.put("ip", value.optString("receiverIp", "").isEmpty() ?
                    address : value.optString("receiverIp"));
                return value;
            } catch (Exception ignored) { return value; }
        }
    }

    /**
     * Validates and applies one command, then queues a restart for every accepted name, including
     * pause and resume. It returns ok as soon as the restart is queued, before it runs. Unknown
     * names and invalid settings throw before anything changes.
     */
    JSONObject command(String name, JSONObject input) throws JSONException {
        if (name.equals("settings")) {
            String label = input.optString("name", "").trim();
            // The length limit counts UTF-8 bytes. Fifty ASCII characters pass, but seventeen
            // three-byte characters, 51 bytes, fail. Any character from 0x00 to 0x1f is rejected.
            if (label.isEmpty() || label.getBytes(StandardCharsets.UTF_8).length > 50 ||
                label.matches("(?s).*[\\x00-\\x1f].*")) throw new JSONException("Invalid receiver name");
            String size = input.optString("quality", "1080");
            if (!size.equals("720") && !size.equals("1080")) throw new JSONException("Invalid resolution");
            int fps = input.optInt("fps", 30);
            if (fps != 30 && fps != 60) throw new JSONException("Invalid frame rate");
            // Preferences are written first; loadSettings then copies them into the shared state,
            // so the restart below sees the new values.
            preferences.edit()
                .putString("name", label).putString("quality", size).putInt("fps", fps)
                .putBoolean("audio", input.optBoolean("audio", true))
                .putBoolean("pinRequired", input.optBoolean("pinRequired"))
                .putBoolean("keepAwake", input.optBoolean("keepAwake", true))
                .apply();
            loadSettings();
        } else if (name.equals("pause")) {
            // Only sets the flag; the queued restart stops the receiver and reports paused.
            paused = true;
        } else if (name.equals("resume")) {
            paused = false;
        } else if (name.equals("restart") || name.equals("disconnect")) {
            // Fall through to the shared restart below.
        } else {
            throw new JSONException("Unknown command");
        }
        control.execute(this::restart);
        return new JSONObject().put("ok", true);
    }

    private void resetPlayback() {
        // Bumped immediately on the caller's thread, so PCM tasks already queued skip their write.
        // The release itself is queued because only the sound thread touches the track.
        soundEpoch++;
        sound.execute(() -> {
            if (audioTrack == null) return;
            try {
                audioTrack.pause();
                audioTrack.flush();
                audioTrack.release();
            } catch (Exception ignored) {
            }
            audioTrack = null;
        });
        VideoSink sink = videoSink;
        if (sink != null) sink.reset();
    }

    @Override public void event(String kind, String value) {
        if (destroyed) return;
        // Maps native event kinds onto state changes; kinds not listed fall through the switch and
        // are ignored.
        switch (kind) {
            case "ready":
                Log.i("22Cast", "Receiver ready on port " + value);
                set("port", value);
                status("ready", "Ready to connect");
                break;
            case "address":
                set("receiverIp", value);
                break;
            case "error":
                set("streaming", false);
                set("video", false);
                set("pin", "");
                // The error text from the native side becomes the user-facing message.
                status("error", value);
                resetPlayback();
                break;
            case "client":
                set("sender", value);
                set("pin", "");
                break;
            case "pin":
                set("pin", value);
                break;
            case "mirroring":
            case "videoActive":
                set("streaming", true);
                set("video", true);
                set("pin", "");
                status("ready", "Screen mirroring");
                break;
            case "audio":
                set("streaming", true);
                set("pin", "");
                status("ready", "Playing audio");
                break;
            case "disconnected":
                set("streaming", false);
                set("video", false);
                set("pin", "");
                // Returns to ready, or to paused if a pause arrived while a sender was connected.
                status(paused ? "paused" : "ready", paused ? "Receiver paused" : "Ready to connect");
                resetPlayback();
                break;
            case "flushAudio":
                // Unlike resetPlayback, this keeps the track and plays it again after the flush,
                // so the next buffer needs no rebuild.
                soundEpoch++;
                sound.execute(() -> {
                    if (audioTrack == null) return;
                    try {
                        audioTrack.pause();
                        audioTrack.flush();
                        audioTrack.play();
                    } catch (Exception error) {
                        Log.w("22Cast", "Audio flush", error);
                    }
                });
                break;
            case "flushVideo":
                VideoSink sink = videoSink;
                if (sink != null) sink.reset();
                break;
        }
    }

    @Override public void video(byte[] data, long timestampNanos) {
        VideoSink sink = videoSink;
        if (sink != null) sink.frame(data, timestampNanos);
    }

    @Override public void format(int width, int height) {
        VideoSink sink = videoSink;
        if (sink != null) sink.format(width, height);
    }

    @Override public void pcm(short[] samples, int sampleRate, int channels, long timestampNanos) {
        // Buffers are dropped while more than 20 tasks wait, which caps queued audio instead of
        // letting delay grow.
        if (destroyed || sound.getQueue().size() > 20) return;
        // Captured now; any reset or flush before the task runs turns it into a no-op.
        int epoch = soundEpoch;
        sound.execute(() -> {
            if (epoch != soundEpoch || destroyed) return;
            try {
                // The track is rebuilt on first use and whenever rate or channel count changes.
                if (audioTrack == null || audioRate != sampleRate || audioChannels != channels) {
                    if (audioTrack != null) audioTrack.release();
                    audioRate = sampleRate;
                    audioChannels = channels;
                    // Any channel count other than 1 is played as stereo.
                    int mask = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
                    // The buffer is the larger of the platform minimum and sampleRate*channels/5
                    // bytes. At 44100 Hz stereo that is 17640 bytes, 4410 four-byte frames, or 100
                    // ms.
                    int minimum = AudioTrack.getMinBufferSize(sampleRate, mask, AudioFormat.ENCODING_PCM_16BIT);
                    audioTrack = new AudioTrack.Builder()
                        .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                            .build())
                        .setAudioFormat(new AudioFormat.Builder()
                            .setSampleRate(sampleRate)
                            .setChannelMask(mask)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .build())
                        .setBufferSizeInBytes(Math.max(minimum, sampleRate * channels / 5))
                        .setTransferMode(AudioTrack.MODE_STREAM)
                        .build();
                    audioTrack.play();
                }
                // The delay is the buffer timestamp minus wall-clock time, in nanoseconds, plus
                // 100 ms. A buffer stamped 50 ms ahead gives 150 ms and sleeps that long; late
                // buffers and delays of 250 ms or more write at once.
                long headDelay = timestampNanos - System.currentTimeMillis() * 1_000_000L + 100_000_000L;
                if (headDelay > 0 && headDelay < 250_000_000L) SystemClock.sleep(headDelay / 1_000_000L);
                // The epoch is checked again after the sleep, so a reset during the wait discards
                // this buffer.
                if (epoch == soundEpoch && !destroyed) audioTrack.write(samples, 0, samples.length, AudioTrack.WRITE_BLOCKING);
            } catch (Exception error) {
                Log.w("22Cast", "Audio output", error);
            }
        });
    }

    /**
     * START_NOT_STICKY keeps the system from recreating the service after killing it.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) { return START_NOT_STICKY; }
    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onDestroy() {
        // Set first, so restarts already queued on control return at once and later native events
        // are ignored.
        destroyed = true;
        instance = null;
        getSystemService(ConnectivityManager.class).unregisterNetworkCallback(networkCallback);
        // The native stop and the lock release run on control after any queued work; shutdown lets
        // that finish but accepts no new tasks.
        control.execute(() -> {
            receiver.stop();
            if (multicast != null && multicast.isHeld()) multicast.release();
        });
        control.shutdown();
        // Queued PCM tasks see the new epoch and skip; the release task then runs after them on
        // the same thread.
        soundEpoch++;
        sound.execute(() -> {
            if (audioTrack != null) {
                audioTrack.release();
                audioTrack = null;
            }
        });
        sound.shutdown();
        super.onDestroy();
    }
}
