/*
 * Builds the receiver's one screen in code and keeps it in step with ReceiverService, which it
 * starts on create. The screen reads the service only through the static ReceiverService.instance
 * and its JSON snapshot, polled on the main looper, and sends changes back as named commands with
 * JSON arguments. The video SurfaceView's callbacks publish a VideoDecoder in
 * ReceiverService.videoSink while the surface exists, and the decoder's size reports resize the
 * surface. Dock buttons open one overlay panel at a time, and a first launch also starts a
 * background update check whose result opens a panel.
 */
package dev.elias.cast22;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The whole screen: it starts ReceiverService and shows its snapshot, refreshed every 500 ms.
 */
public final class MainActivity extends Activity {
    /**
     * The dark colour of the screen, which GradientView fades into.
     */
    final int background = Color.rgb(12, 14, 10);
    /**
     * Shown only by the About panel's Licences button, which replaces the version text in the same
     * TextView rather than opening another panel.
     */
    private static final String LICENCES =
        "22Cast\nCopyright the 22Cast developers.\n\n" +
        "Kotlin Standard Library\n" +
        "Copyright 2010-2025 JetBrains s.r.o. and Kotlin Programming Language contributors.\n" +
        "Licensed under the Apache License, Version 2.0 (the \"License\"); you may not use this " +
        "file except in compliance with the License. You may obtain a copy of the License at " +
        "https://www.apache.org/licenses/LICENSE-2.0. Unless required by applicable law or agreed " +
        "to in writing, software distributed under the License is distributed on an \"AS IS\" " +
        "BASIS, WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or implied.";

    /**
     * Bound to the main looper so that refresh, and with it every view update in show, runs on the
     * UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself after each show, so polling never stops on its own; because show returns
     * early while ReceiverService.instance is null, the screen fills in on the first tick after
     * the service exists, and onDestroy removes the callback.
     */
    private final Runnable refresh = new Runnable() {
        @Override public void run() {
            show();
            handler.postDelayed(this, 500);
        }
    };
    /**
     * Holds the views in stacking order: video at the bottom, then gradient, home and streamBar,
     * each added later and so drawn above the one before.
     */
    private FrameLayout root;
    private LinearLayout home;
    private TextView deviceName;
    private TextView statusLabel;
    private Button pause;
    /**
     * Null whenever no panel is open; onBackPressed and closePanel test it, so every path that
     * removes the panel view must also clear this field.
     */
    private LinearLayout panel;
    private View gradient;
    private TextView pinCode;
    private SurfaceView video;
    /**
     * Set in surfaceCreated and cleared in surfaceDestroyed, so it is non-null only while the
     * surface exists.
     */
    private VideoDecoder decoder;
    private LinearLayout streamBar;
    private TextView sender;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        Intent service = new Intent(this, ReceiverService.class);
        // From API 26 a background start must go through startForegroundService, after which the
        // platform expects the service to enter the foreground itself.
        if (Build.VERSION.SDK_INT >= 26) {
            startForegroundService(service);
        } else {
            startService(service);
        }
        root = new FrameLayout(this);
        video = new SurfaceView(this);
        video.setId(R.id.video_surface);
        video.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override public void surfaceCreated(SurfaceHolder holder) {
                // fit changes layout params, so the size report is wrapped in runOnUiThread
                // whatever thread the decoder calls it from.
                decoder = new VideoDecoder(holder.getSurface(), (width, height) -> runOnUiThread(() -> fit(width, height)));
                ReceiverService.videoSink = decoder;
            }
            @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
            @Override public void surfaceDestroyed(SurfaceHolder holder) {
                // Clears the sink only if it still points at this decoder, then closes the
                // decoder, so the service stops finding a decoder whose surface is gone.
                if (ReceiverService.videoSink == decoder) ReceiverService.videoSink = null;
                decoder.close();
                decoder = null;
            }
        });
        root.addView(video);
        // Added after the video so it covers it; show hides it together with home while video
        // plays.
        gradient = new GradientView(this);
        root.addView(gradient);
        home = new LinearLayout(this);
        home.setId(R.id.home);
        home.setOrientation(LinearLayout.VERTICAL);
        home.setGravity(Gravity.CENTER);
        deviceName = text(home, 34);
        deviceName.setId(R.id.device_name);
        statusLabel = text(home, 18);
        statusLabel.setId(R.id.status_label);
        pinCode = text(home, 64);
        pinCode.setId(R.id.pin_code);
        LinearLayout actions = new LinearLayout(this);
        actions.setGravity(Gravity.CENTER);
        home.addView(actions);
        // Reads the status at click time, not the button label, so a label up to 500 ms stale
        // still sends the right command: "paused" sends resume, anything else sends pause.
        pause = button(actions, "Pause", R.id.action_pause,
            view -> command("paused".equals(snapshot().optString("status")) ? "resume" : "pause"));
        button(actions, "Restart", R.id.action_restart, view -> command("restart"));
        LinearLayout dock = new LinearLayout(this);
        dock.setGravity(Gravity.CENTER);
        home.addView(dock);
        button(dock, "Connect", R.id.dock_connect, view -> connect());
        button(dock, "Network", R.id.dock_network, view -> network());
        button(dock, "Settings", R.id.dock_settings, view -> settings());
        button(dock, "About", R.id.dock_about, view -> about());
        root.addView(home);
        streamBar = new LinearLayout(this);
        streamBar.setId(R.id.stream_bar);
        streamBar.setGravity(Gravity.CENTER);
        streamBar.setBackgroundColor(Color.argb(200, 20, 24, 18));
        // Starts hidden; show makes it visible only when the snapshot's streaming flag is true,
        // whether or not video is playing.
        streamBar.setVisibility(View.GONE);
        sender = text(streamBar, 16);
        button(streamBar, "Disconnect", R.id.disconnect, view -> command("disconnect"));
        root.addView(streamBar, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP
        ));
        setContentView(root);
        // Runs the first show at once, then every 500 ms after that.
        handler.post(refresh);
        // Once per launch, not when the activity is recreated.
        if (state == null) {
            // Read on the UI thread before the thread starts, so the worker needs only a long; a
            // null result means no update and opens nothing.
            long installed = packageInfo().versionCode;
            new Thread(() -> {
                ReleaseUpdate update = UpdateCheck.fetch(installed, Build.VERSION.SDK_INT);
                if (update != null) runOnUiThread(() -> offer(update));
            }, "22Cast update check").start();
        }
    }

    @Override protected void onDestroy() {
        // Without this the self-posting refresh would keep running and keep the destroyed
        // activity's views reachable.
        handler.removeCallbacks(refresh);
        super.onDestroy();
    }

    @Override public void onBackPressed() {
        // Back closes an open panel first and leaves the activity only when no panel is open.
        if (panel != null) {
            closePanel();
        } else {
            super.onBackPressed();
        }
    }

    private TextView text(ViewGroup parent, int size) {
        TextView view = new TextView(this);
        view.setTextColor(Color.WHITE);
        view.setTextSize(size);
        view.setGravity(Gravity.CENTER);
        parent.addView(view);
        return view;
    }

    private Button button(ViewGroup parent, String label, int id, View.OnClickListener listener) {
        Button view = new Button(this);
        view.setId(id);
        view.setText(label);
        view.setOnClickListener(listener);
        parent.addView(view);
        return view;
    }

    private CheckBox check(ViewGroup parent, String label, int id, boolean checked) {
        CheckBox view = new CheckBox(this);
        view.setId(id);
        view.setText(label);
        view.setTextColor(Color.WHITE);
        view.setChecked(checked);
        parent.addView(view);
        return view;
    }

    /**
     * Toggles between two labels; any text other than one becomes one. For example "1080p" becomes
     * "720p", "720p" becomes "1080p", and "480p" becomes "1080p".
     */
    private static void swap(Button button, String one, String other) {
        button.setText(one.contentEquals(button.getText()) ? other : one);
    }

    /**
     * Falls back to an empty object, so optString gives "" and optBoolean false while the service
     * is not yet running.
     */
    private JSONObject snapshot() {
        ReceiverService receiver = ReceiverService.instance;
        return receiver == null ? new JSONObject() : receiver.snapshot();
    }

    private PackageInfo packageInfo() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException error) {
            // Looking up the app's own package is not expected to fail, so the checked exception
            // is rethrown unchecked.
            throw new IllegalStateException(error);
        }
    }

    /**
     * Opens a panel over the home screen, with its title; the caller adds the body and buttons.
     */
    private LinearLayout open(String title) {
        // Removes any panel already open, so at most one panel is ever on screen.
        closePanel();
        panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.rgb(36, 42, 32));
        panel.setPadding(32, 32, 32, 32);
        TextView heading = text(panel, 24);
        heading.setId(R.id.dialog_title);
        heading.setText(title);
        root.addView(panel, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER
        ));
        return panel;
    }

    /**
     * Safe to call with no panel open, because of the null check and the reset.
     */
    private void closePanel() {
        if (panel != null) root.removeView(panel);
        panel = null;
    }

    private void closeButton(LinearLayout body) {
        button(body, "Close", R.id.close_dialog, view -> closePanel());
    }

    private void connect() {
        JSONObject snapshot = snapshot();
        LinearLayout body = open("Connect");
        // The PIN sentence is added only when the snapshot's pinRequired is true.
        text(body, 16).setText(
            "On a phone, tablet or computer on the same network, start screen mirroring or play " +
            "audio and choose \"" + snapshot.optString("name") + "\"." +
            (snapshot.optBoolean("pinRequired") ? "\nThen enter the PIN shown on this screen." : "")
        );
        closeButton(body);
    }

    private void network() {
        JSONObject snapshot = snapshot();
        LinearLayout body = open("Network");
        text(body, 16).setText("Network: " + snapshot.optString("network") +
            "\nIP address: " + snapshot.optString("ip") + "\nPort: " + snapshot.optString("port", "—"));
        closeButton(body);
    }

    private void about() {
        LinearLayout body = open("About");
        TextView info = text(body, 16);
        info.setText("22Cast\nVersion " + packageInfo().versionName);
        button(body, "Licences", R.id.about_licenses, view -> info.setText(LICENCES));
        closeButton(body);
    }

    private void offer(ReleaseUpdate update) {
        LinearLayout body = open("Update available");
        text(body, 16).setText("Version " + update.getVersionName() + "\n" + update.getReleaseNotes());
        LinearLayout row = new LinearLayout(this);
        body.addView(row);
        button(row, "Later", R.id.update_later, view -> closePanel());
        // Hands the URL to whatever app handles ACTION_VIEW for it, then closes the panel.
        button(row, "Download", R.id.update_download, view -> {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(update.getApkUrl())));
            closePanel();
        });
    }

    private void settings() {
        JSONObject snapshot = snapshot();
        LinearLayout body = open("Settings");
        EditText name = new EditText(this);
        name.setId(R.id.receiver_name);
        name.setText(snapshot.optString("name"));
        body.addView(name);
        // Labels round-trip through the save handler: quality "1080" shows as "1080p" and is saved
        // as "1080" once "p" is removed; fps 30 shows as "30 fps" and is parsed back to 30.
        Button quality = button(body, snapshot.optString("quality", "1080") + "p", R.id.quality,
            view -> swap((Button) view, "1080p", "720p"));
        Button fps = button(body, snapshot.optInt("fps", 30) + " fps", R.id.fps,
            view -> swap((Button) view, "30 fps", "60 fps"));
        CheckBox audio = check(body, "Audio", R.id.audio, snapshot.optBoolean("audio"));
        CheckBox pin = check(body, "PIN required", R.id.pin_required, snapshot.optBoolean("pinRequired"));
        CheckBox awake = check(body, "Keep screen awake", R.id.keep_awake, snapshot.optBoolean("keepAwake"));
        TextView error = text(body, 14);
        error.setTextColor(Color.rgb(255, 138, 128));
        LinearLayout row = new LinearLayout(this);
        body.addView(row);
        // The service checks the values and throws JSONException when it refuses them; the message
        // goes into the red label and the panel stays open. On success the panel closes and show
        // runs at once instead of waiting for the next tick.
        button(row, "Save", R.id.save_settings, view -> {
            ReceiverService receiver = ReceiverService.instance;
            if (receiver == null) return;
            try {
                receiver.command("settings", new JSONObject()
                    .put("name", name.getText().toString())
                    .put("quality", quality.getText().toString().replace("p", ""))
                    .put("fps", Integer.parseInt(fps.getText().toString().replace(" fps", "")))
                    .put("audio", audio.isChecked())
                    .put("pinRequired", pin.isChecked())
                    .put("keepAwake", awake.isChecked()));
                closePanel();
                show();
            } catch (JSONException refused) {
                error.setText(refused.getMessage());
            }
        });
        button(row, "Cancel", R.id.cancel_settings, view -> closePanel());
    }

    /**
     * A refused command is dropped without feedback; show runs straight away so the screen
     * reflects the new state without waiting for the next tick.
     */
    private void command(String name) {
        ReceiverService receiver = ReceiverService.instance;
        if (receiver == null) return;
        try {
            receiver.command(name, new JSONObject());
        } catch (JSONException ignored) {
        }
        show();
    }

    /**
     * Sizes the video surface to the stream's aspect ratio, as large as fits, centred in the screen.
     */
    private void fit(int width, int height) {
        // Picks the smaller of the two fit ratios so the whole frame stays visible. For example,
        // in a 1080×1920 root a 1280×720 stream gives min(0.84375, 2.667) = 0.84375, so the
        // surface is 1080×608, centred.
        float scale = Math.min(root.getWidth() / (float) width, root.getHeight() / (float) height);
        video.setLayoutParams(new FrameLayout.LayoutParams(
            Math.round(width * scale), Math.round(height * scale), Gravity.CENTER
        ));
    }

    private void show() {
        ReceiverService receiver = ReceiverService.instance;
        if (receiver == null) return;
        JSONObject snapshot = receiver.snapshot();
        deviceName.setText(snapshot.optString("name"));
        statusLabel.setText(snapshot.optString("message"));
        // Hides both the home controls and the gradient while video plays, so the surface beneath
        // is visible.
        int homeVisibility = snapshot.optBoolean("video") ? View.GONE : View.VISIBLE;
        gradient.setVisibility(homeVisibility);
        home.setVisibility(homeVisibility);
        streamBar.setVisibility(snapshot.optBoolean("streaming") ? View.VISIBLE : View.GONE);
        sender.setText("Connected: " + snapshot.optString("sender"));
        String pin = snapshot.optString("pin");
        pinCode.setText(pin);
        // A non-empty pin is shown; an empty or missing one hides the view.
        pinCode.setVisibility(pin.isEmpty() ? View.GONE : View.VISIBLE);
        pause.setText("paused".equals(snapshot.optString("status")) ? "Resume" : "Pause");
        // Sets or clears the window flag on every tick, so a change in the keepAwake setting takes
        // effect within 500 ms.
        if (snapshot.optBoolean("keepAwake")) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
