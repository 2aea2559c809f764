/*
 * Drives MainActivity and the App through Robolectric against the WS_OutDoor server that Phone
 * starts. The tests check the screen, the advertised ids, the alert's sound and vibration, and the
 * event types that reach the server. Each test sets up the phone and builds a resumed activity.
 * The helpers click or send Bluetooth broadcasts and then idle the main looper, so queued
 * broadcasts and posted work run before the assertions. lastEvent runs the started SOAP services
 * first, so the server's list holds what the app has sent so far.
 */
package com.miverel.neocare.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.miverel.neocare.Phone;
import com.miverel.neocare.R;
import com.miverel.neocare.app.App;
import com.miverel.neocare.app.Preferences;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import standin.WSOutDoorServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private WSOutDoorServer server;
    private App app;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = Phone.setUp();
        app = Phone.app();
        // setup runs create, start and resume, so the activity's receiver is already registered.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Clears the beacon manager singleton, so the next test's App does not get this one.
        Phone.tearDown();
    }

    private void tapStartStop() {
        activity.findViewById(R.id.start_stop).performClick();
        // The click's broadcasts are only queued, so they reach the activity's receiver once the
        // looper idles.
        shadowOf(getMainLooper()).idle();
    }

    private void start(String license) {
        ((EditText) activity.findViewById(R.id.license)).setText(license);
        tapStartStop();
    }

    private void turnBluetooth(int state) {
        // Sent by hand with the state extra, as the system would, to reach the app's adapter-state
        // receiver.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        shadowOf(getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String lastEvent() {
        Phone.runServices();
        List<String> events = server.getEvents();
        // An empty list gives "", so contains checks simply fail instead of throwing.
        return events.isEmpty() ? "" : events.get(events.size() - 1);
    }

    @Test
    public void startAdvertisesTheLicenseIdsShowsStartedAndSendsEvent76() {
        start("AB123456");

        assertTrue(app.isStarted());
        assertEquals("AB123456", Preferences.getLicense());
        assertEquals("Stop", text(R.id.start_stop));
        // 456 splits big-endian as 1 * 256 + 200, which is why the last two bytes are 1 and (byte)
        // 200.
        byte[] advertised = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser())
                .getLastAdvertisingData().getManufacturerSpecificData().get(0x0118);
        // id2 and id3 follow the 0xBEAC code and the 16-byte UUID: 123 and 456.
        assertArrayEquals(new byte[] {0, 123, 1, (byte) 200}, Arrays.copyOfRange(advertised, 18, 22));
        // Starting sends event type 76 to the server.
        assertTrue(lastEvent().contains("\"nType\":76"));
    }

    @Test
    public void startWithoutPermissionAsksForItAndStartsOnceGranted() {
        shadowOf(app).denyPermissions(App.getPermissions());
        start("AB123456");

        assertFalse(app.isStarted());
        assertArrayEquals(App.getPermissions(), shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(App.getPermissions());
        // Code 1 matches the activity's REQUEST_PERMISSIONS. The activity checks the real
        // permissions and not this array, which is why they are granted on the line before.
        activity.onRequestPermissionsResult(1, App.getPermissions(), new int[] {0});
        shadowOf(getMainLooper()).idle();
        assertTrue(app.isStarted());
    }

    @Test
    public void nearestBeaconCloserThanTheMinimumRaisesTheAlertAndSendsEvent75AfterTheTimeout() {
        // Sound 6 maps to the klaxon resource, and the player's data source is compared with it
        // below.
        Preferences.setSound(6);
        start("AB123456");
        // Runs the start's services now, so the event checks below see only later events.
        lastEvent();

        // The nearest of 3.0 and 1.5 m is 1.5, below the default minimum of 2 m, so the alert
        // starts.
        Phone.range(3.0, 1.5);

        assertEquals("Nearest: 1.5 m", text(R.id.distance));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.alert).getVisibility());
        assertTrue(shadowOf((Vibrator) app.getSystemService(Vibrator.class)).isVibrating());
        MediaPlayer player = ReflectionHelpers.getField(app, "mediaPlayer");
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        assertEquals(shadowOf(MediaPlayer.create(app, R.raw.klaxon)).getDataSource(), shadowOf(player).getDataSource());
        // A fresh activity shows the license from Preferences and the started and alert state read
        // in onResume.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("AB123456", text(R.id.license));
        assertEquals("Stop", text(R.id.start_stop));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.alert).getVisibility());
        // Still 76: type 75 waits for the timeout.
        assertTrue(lastEvent().contains("\"nType\":76"));
        // After the timeout (5 s by default) the alert's event 75 is sent.
        shadowOf(getMainLooper()).idleFor(Preferences.getTimeout(), TimeUnit.SECONDS);
        assertTrue(lastEvent().contains("\"nType\":75"));
    }

    @Test
    public void beaconsAtOrBeyondTheMinimumOrNoneStopTheAlertBeforeItsEvent() {
        start("AB123456");
        lastEvent();
        Phone.range(1.0);
        MediaPlayer player = ReflectionHelpers.getField(app, "mediaPlayer");

        // 2.0 m equals the default minimum and is not closer, so the alert stops.
        Phone.range(2.0);

        assertEquals("Nearest: 2.0 m", text(R.id.distance));
        assertFalse(app.isAlert());
        assertEquals(View.GONE, activity.findViewById(R.id.alert).getVisibility());
        assertFalse(shadowOf((Vibrator) app.getSystemService(Vibrator.class)).isVibrating());
        // The player is released (state END) and the field is cleared.
        assertNull(ReflectionHelpers.getField(app, "mediaPlayer"));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        shadowOf(getMainLooper()).idleFor(Preferences.getTimeout(), TimeUnit.SECONDS);
        // The alert stopped before its timeout, so no 75 follows the start's 76.
        assertTrue(lastEvent().contains("\"nType\":76"));
        Phone.range();
        // A cycle with no beacon clears the distance text.
        assertEquals("", text(R.id.distance));
    }

    @Test
    public void stopShowsStoppedAndSendsEvent77() {
        start("AB123456");
        Phone.range(1.0);
        MediaPlayer player = ReflectionHelpers.getField(app, "mediaPlayer");

        tapStartStop();

        assertFalse(app.isStarted());
        assertEquals("Start", text(R.id.start_stop));
        assertEquals(View.GONE, activity.findViewById(R.id.alert).getVisibility());
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The alert's stop is broadcast just before the last broadcast.
        assertEquals(App.ACTION_ALERT_STOPPED, broadcasts.get(broadcasts.size() - 2).getAction());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        shadowOf(getMainLooper()).idleFor(Preferences.getTimeout(), TimeUnit.SECONDS);
        // Stopping before the timeout leaves 77 as the last event, with no 75 after it.
        assertTrue(lastEvent().contains("\"nType\":77"));
    }

    @Test
    public void bluetoothTurningOffStopsDetection() {
        start("AB123456");
        // An on state keeps detection running; only STATE_OFF stops it.
        turnBluetooth(BluetoothAdapter.STATE_ON);
        assertTrue(app.isStarted());

        turnBluetooth(BluetoothAdapter.STATE_OFF);

        assertFalse(app.isStarted());
        assertEquals("Start", text(R.id.start_stop));
        assertTrue(lastEvent().contains("\"nType\":77"));
    }
}
