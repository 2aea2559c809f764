/*
 * Lets the user enter a license and start or stop detection through the App, and keeps the screen
 * in step with the App's state. A tap on the button either stops the beacon manager, or saves the
 * license to Preferences and starts the manager. When a permission is missing, it first asks for
 * the App's permissions and starts once they are granted. While the activity is resumed, a
 * receiver turns the App's broadcasts into the button label, the alert's visibility and the
 * distance text. onResume also reads isStarted and isAlert directly, so the screen catches up on
 * what happened while it was paused.
 */
package com.miverel.neocare.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.miverel.neocare.R;
import com.miverel.neocare.app.App;
import com.miverel.neocare.app.Preferences;
import com.miverel.neocare.util.PermissionUtils;

/**
 * Main screen: the license that gives the beacon's ids, the distance to the nearest device, the
 * alert, and one button that starts or stops the detection.
 */
public class MainActivity extends Activity {

    private static final int REQUEST_PERMISSIONS = 1;

    private EditText license;
    private TextView distance;
    private TextView alert;
    private Button startStop;

    /**
     * Registered only between onResume and onPause, so it never touches the views of a paused
     * screen. A started manager shows Stop and hides the alert until an alert broadcast arrives.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case App.ACTION_BEACON_MANAGER_STARTED:
                    showState(true, false);
                    break;
                case App.ACTION_BEACON_MANAGER_STOPPED:
                    showState(false, false);
                    // A stopped manager clears the distance, so no stale reading stays on screen.
                    distance.setText("");
                    break;
                case App.ACTION_ALERT_STARTED:
                    alert.setVisibility(View.VISIBLE);
                    break;
                case App.ACTION_ALERT_STOPPED:
                    alert.setVisibility(View.GONE);
                    break;
                case App.ACTION_DISTANCE_UPDATED:
                    String value = intent.getStringExtra("distance");
                    // A null extra clears the text; otherwise the value fills the distance string,
                    // e.g. "1.5" gives "Nearest: 1.5 m" in the tests.
                    distance.setText(value == null ? "" : getString(R.string.distance, value));
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        license = findViewById(R.id.license);
        distance = findViewById(R.id.distance);
        alert = findViewById(R.id.alert);
        startStop = findViewById(R.id.start_stop);
        license.setText(Preferences.getLicense());
        startStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getApp().isStarted()) {
                    getApp().stopBeaconManager();
                }
                else {
                    start();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(App.ACTION_BEACON_MANAGER_STARTED);
        filter.addAction(App.ACTION_BEACON_MANAGER_STOPPED);
        filter.addAction(App.ACTION_ALERT_STARTED);
        filter.addAction(App.ACTION_ALERT_STOPPED);
        filter.addAction(App.ACTION_DISTANCE_UPDATED);
        registerReceiver(receiver, filter);
        // Broadcasts sent while paused are missed, so each resume reads the state from the App
        // directly.
        showState(getApp().isStarted(), getApp().isAlert());
    }

    @Override
    protected void onPause() {
        // Pairs with the register in onResume, so the receiver is not left registered beyond the
        // activity's visible life.
        unregisterReceiver(receiver);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The code must match the one that start used. The permissions are checked again instead
        // of reading grantResults, so a partial grant or a cancelled dialog with empty results
        // starts nothing.
        if (requestCode == REQUEST_PERMISSIONS && PermissionUtils.hasPermissions(this, App.getPermissions())) {
            getApp().startBeaconManager();
        }
    }

    private App getApp() {
        return (App) getApplication();
    }

    private void start() {
        // Saved before the permission check, so the license is stored even when starting has to
        // wait for the grant.
        Preferences.setLicense(license.getText().toString());
        if (PermissionUtils.hasPermissions(this, App.getPermissions())) {
            getApp().startBeaconManager();
        }
        else {
            PermissionUtils.requestPermissions(this, App.getPermissions(), REQUEST_PERMISSIONS);
        }
    }

    private void showState(boolean started, boolean alerting) {
        startStop.setText(started ? R.string.stop : R.string.start);
        alert.setVisibility(alerting ? View.VISIBLE : View.GONE);
    }
}
