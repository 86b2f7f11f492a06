package dev.elias.cast22;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable refresh = new Runnable() {
        @Override public void run() {
            show();
            handler.postDelayed(this, 500);
        }
    };
    private FrameLayout root;
    private LinearLayout home;
    private TextView deviceName;
    private TextView statusLabel;
    private Button pause;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        Intent service = new Intent(this, ReceiverService.class);
        if (Build.VERSION.SDK_INT >= 26) {
            startForegroundService(service);
        } else {
            startService(service);
        }
        root = new FrameLayout(this);
        root.addView(new GradientView(this));
        home = new LinearLayout(this);
        home.setId(R.id.home);
        home.setOrientation(LinearLayout.VERTICAL);
        home.setGravity(Gravity.CENTER);
        deviceName = text(home, 34);
        deviceName.setId(R.id.device_name);
        statusLabel = text(home, 18);
        statusLabel.setId(R.id.status_label);
        LinearLayout actions = new LinearLayout(this);
        actions.setGravity(Gravity.CENTER);
        home.addView(actions);
        pause = button(actions, "Pause", R.id.action_pause,
            view -> command("paused".equals(statusText()) ? "resume" : "pause"));
        button(actions, "Restart", R.id.action_restart, view -> command("restart"));
        root.addView(home);
        setContentView(root);
        handler.post(refresh);
    }

    @Override protected void onDestroy() {
        handler.removeCallbacks(refresh);
        super.onDestroy();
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

    private String statusText() {
        ReceiverService receiver = ReceiverService.instance;
        return receiver == null ? "" : receiver.snapshot().optString("status");
    }

    private void command(String name) {
        ReceiverService receiver = ReceiverService.instance;
        if (receiver == null) return;
        try {
            receiver.command(name, new JSONObject());
        } catch (JSONException ignored) {
        }
        show();
    }

    private void show() {
        ReceiverService receiver = ReceiverService.instance;
        if (receiver == null) return;
        JSONObject snapshot = receiver.snapshot();
        deviceName.setText(snapshot.optString("name"));
        statusLabel.setText(snapshot.optString("message"));
        pause.setText("paused".equals(snapshot.optString("status")) ? "Resume" : "Pause");
    }
}
