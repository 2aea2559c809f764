/*
 * Turns the app process into a proximity detector: it advertises its own beacon and ranges other
 * beacons that share the same UUID, then raises an alert when the nearest one is closer than the
 * configured minimum distance. startBeaconManager binds to the AltBeacon service, and the bind
 * calls back onBeaconServiceConnect, which starts ranging and then advertising. Each ranging
 * result goes to startAlert or stopAlert, which share the mAlert, vibrator, mediaPlayer and timer
 * fields. Start, stop and prolonged-alert events are posted to a remote server through sendEvent.
 * Switching Bluetooth off, or failing to start advertising, goes through stopBeaconManager to tear
 * everything down.
 */
package com.miverel.neocare.app;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.RemoteException;
import android.os.Vibrator;
import android.util.Log;

import com.miverel.neocare.R;
import com.miverel.neocare.activity.MainActivity;
import com.miverel.neocare.model.Event;
import com.miverel.neocare.model.RawSoundFiles;
import com.miverel.neocare.util.BluetoothConnectivity;
import com.miverel.wsoutdoor.WSOutDoor;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.BeaconTransmitter;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.RunningAverageRssiFilter;

/**
 * Is registered as the Application, so it outlives activities and owns the beacon service binding
 * and the alert state for the whole process.
 */
public class App extends Application implements BeaconConsumer, BluetoothConnectivity.BluetoothConnectivityListener {

    /**
     * Broadcast actions that the UI listens for; ACTION_DISTANCE_UPDATED carries the nearest
     * distance in the "distance" extra, or no extra when nothing is in range.
     */
    public static final String ACTION_BEACON_MANAGER_STARTED = "com.miverel.neocare.BEACON_MANAGER_STARTED";
    public static final String ACTION_BEACON_MANAGER_STOPPED = "com.miverel.neocare.BEACON_MANAGER_STOPPED";
    public static final String ACTION_ALERT_STARTED = "com.miverel.neocare.ALERT_STARTED";
    public static final String ACTION_ALERT_STOPPED = "com.miverel.neocare.ALERT_STOPPED";
    public static final String ACTION_DISTANCE_UPDATED = "com.miverel.neocare.DISTANCE_UPDATED";

    /**
     * Used both as id1 of the advertised beacon and as the ranging region filter, so only devices
     * running this same code detect each other.
     */
    private static final String UUID = "4e454f53-4146-4500-0000-000000000000";

    private static final String TAG = App.class.getSimpleName();
    private static final String[] PERMISSIONS = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION
    };
    private static final String[] PERMISSIONS_O = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION
    };
    private static final String[] PERMISSIONS_Q = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * Set in onCreate; getContext, and therefore every Preferences call, throws
     * NullPointerException if it is used before then.
     */
    private static Application app;

    public static Application getApplication() {
        return app;
    }

    public static Context getContext() {
        return getApplication().getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;

        mBeaconManager = BeaconManager.getInstanceForApplication(this);
        mStarted = false;
        mAlert = false;

        Notification.Builder builder = new Notification.Builder(this);
        builder.setSmallIcon(R.drawable.ic_hand);
        builder.setContentTitle( getResources().getString(R.string.proximity_detection_activated));
        builder.setContentText( getResources().getString(R.string.keep_your_distance));
        Intent intent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity( this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("My Notification Channel ID",
                    "My Notification Name", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("My Notification Channel Description");
            channel.setSound(null, null);
            NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
            builder.setChannelId(channel.getId());
        }
        // Runs scanning as a foreground service with this notification, so ranging continues while
        // the app is in the background.
        mBeaconManager.enableForegroundServiceScanning(builder.build(), 123);

        // Distances come from a running average of RSSI samples, and samples older than 5000 ms
        // are dropped, so a reading reflects roughly the last five seconds.
        BeaconManager.setRssiFilterImplClass(RunningAverageRssiFilter.class);
        RunningAverageRssiFilter.setSampleExpirationMilliseconds(5000);
        // With job scheduling off, a zero pause and 1100 ms background scan periods, background
        // scanning runs back to back in 1.1 s cycles.
        mBeaconManager.setEnableScheduledScanJobs(false);
        mBeaconManager.setBackgroundBetweenScanPeriod(0);
        mBeaconManager.setBackgroundScanPeriod(1100);

        BluetoothConnectivity bluetoothConnectivity = new BluetoothConnectivity(getContext());
        bluetoothConnectivity.setBluetoothConnectivityListener(this);
    }

    /**
     * All three arrays currently hold the same permission; the branch only selects by SDK level.
     */
    public static String[] getPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return PERMISSIONS_Q;
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return PERMISSIONS_O;
        }
        else {
            return PERMISSIONS;
        }
    }

    private BeaconManager mBeaconManager;
    private BeaconTransmitter mBeaconTransmitter;
    /**
     * Becomes true only after advertising has started successfully, not when bind is called.
     */
    private boolean mStarted;

    public boolean isStarted() {
        return mStarted;
    }

    private boolean mAlert;

    public boolean isAlert() {
        return mAlert;
    }

    private CountDownTimer timoutForSendingEvent;

    /**
     * Only binds; ranging and transmitting start asynchronously in onBeaconServiceConnect once the
     * service connects.
     */
    public void startBeaconManager() {
        mBeaconManager.bind(this);
    }

    public void stopBeaconManager() {
        // Notifiers are removed before unbinding so that no late ranging result can call
        // startAlert after stopAlert below has run.
        mBeaconManager.removeAllRangeNotifiers();
        mBeaconManager.unbind(this);
        stopAlert();

        mStarted = false;
        mAlert = false;

        // arrêt de l'émission du beacon
        stopBeaconTransmitter();
        sendBroadcast(new Intent(ACTION_BEACON_MANAGER_STOPPED));
        sendEvent(new Event(Event.STOP_CARE));
    }

    private Vibrator vibrator;
    private MediaPlayer mediaPlayer;

    private void startBeaconTransmitter() {
        // Id2 is built from license characters at index 2 to 4 and id3 from index 5 onward, so a
        // license shorter than 5 characters makes substring throw; for "AB12345678" id2 is "123"
        // and id3 is "45678".
        Beacon beacon = new Beacon.Builder()
                .setId1(UUID)
                .setId2(Preferences.getLicense().substring(2, 5))
                .setId3(Preferences.getLicense().substring(5))
                .setManufacturer(0X0118)
                .setTxPower(-59)
                .setDataFields(Arrays.asList(0L))
                .build();
        // The layout's i:4-19 field holds the 16-byte UUID, i:20-21 and i:22-23 the 2-byte id2 and
        // id3, p:24-24 the tx power and d:25-25 the single data field set to 0 above.
        BeaconParser beaconParser = new BeaconParser()
                .setBeaconLayout("m:2-3=beac,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25");
        mBeaconTransmitter = new BeaconTransmitter(getApplicationContext(), beaconParser);
        mBeaconTransmitter.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);
        mBeaconTransmitter.startAdvertising(beacon, new AdvertiseCallback() {
            @Override
            public void onStartFailure(int errorCode) {
                Log.e(TAG, "Advertisement start failed with code: " + errorCode);
                // A failed advertisement stops ranging as well, so the device never detects others
                // without being detectable itself.
                stopBeaconManager();
            }

            @Override
            public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                Log.i(TAG, "Advertisement start succeeded.");
                mStarted = true;
                sendBroadcast( new Intent( ACTION_BEACON_MANAGER_STARTED));
                // START_CARE is sent only after a successful start, matching the STOP_CARE sent
                // from stopBeaconManager.
                sendEvent(new Event(Event.START_CARE));
            }
        });
    }

    private void stopBeaconTransmitter() {
        mAlert = false;
        if (mBeaconTransmitter != null) {
            mBeaconTransmitter.stopAdvertising();
        }
    }

    @Override
    public void onBeaconServiceConnect() {
        // Runs once per scan cycle, so startAlert and stopAlert are called repeatedly and must be
        // safe to call again while already in that state.
        RangeNotifier rangeNotifier = new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
                if (beacons.size() > 0) {
                    Log.d(TAG, "didRangeBeaconsInRegion called with beacon count:  "+ beacons.size());
                    // Picks the nearest beacon by linear scan; with distances 3.2, 1.4 and 2.0 it
                    // keeps 1.4, and with the default minimum of 2 that triggers startAlert.
                    Beacon beacon = beacons.iterator().next();
                    for (Beacon bBeacon : beacons) {
                        if(bBeacon.getDistance() < beacon.getDistance()) {
                            beacon = bBeacon;
                        }
                    }
                    Log.d(TAG, "The first beacon "+beacon.toString()+" is about "+beacon.getDistance()+" meters away.");
                    Intent intent = new Intent(ACTION_DISTANCE_UPDATED);
                    // Formatted with the default locale, so the decimal separator in the extra can
                    // be a comma.
                    intent.putExtra("distance", String.format("%.1f", beacon.getDistance()));
                    sendBroadcast(intent);
                    if(beacon.getDistance() < Preferences.getMinimumDistance()) {
                        startAlert();
                    }
                    else {
                        stopAlert();
                    }
                }
                else {
                    // An empty scan counts as no one nearby: the alert stops and the broadcast is
                    // sent without a distance extra.
                    stopAlert();
                    Intent intent = new Intent(ACTION_DISTANCE_UPDATED);
                    sendBroadcast(intent);
                }
            }
        };

        try {
            Identifier identifier = Identifier.parse(UUID);
            mBeaconManager.startRangingBeaconsInRegion(new Region("com.miverel.neocare.region", identifier, null, null));
            mBeaconManager.addRangeNotifier( rangeNotifier );
            // The transmitter starts only after ranging is set up, so mStarted and START_CARE
            // follow a working scan.
            startBeaconTransmitter();
        }
        catch (RemoteException e) {

        }
    }

    private void startAlert() {
        if( !mAlert) {
            // Only the first close reading of an episode starts the timer and broadcast; later
            // close readings skip this block, so the timer is not reset on each scan. With the
            // default timeout of 5, the timer runs 5000 ms.
            startTimoutForSendingEvent(Preferences.getTimeout()*1000);
            sendBroadcast(new Intent(ACTION_ALERT_STARTED));
            mAlert = true;
        }
        // The null check keeps a vibration that is already running from being restarted on every
        // scan; stopAlert nulls the field so the next episode starts it again.
        if(Preferences.getVibrator() && vibrator == null) {
            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vibrator.hasVibrator()) {
                // Start without a delay, vibrate for 300 milliseconds, sleep for 500 milliseconds, repeat
                long[] pattern = {0, 300, 500};
                // Repeat index 0 loops the whole pattern until vibrator.cancel is called in
                // stopAlert.
                vibrator.vibrate(pattern,0);
            }
        }
        int soundID = RawSoundFiles.get(Preferences.getSound());
        // A sound id of -1 from RawSoundFiles means no sound; otherwise a single looping player is
        // created per alert episode.
        if(soundID != -1 && mediaPlayer == null) {
            mediaPlayer = MediaPlayer.create(getContext(), soundID);
            if (!mediaPlayer.isPlaying()) {
                mediaPlayer.setLooping(true);
                mediaPlayer.start();
            }
        }
    }

    private void stopAlert() {
        // Teardown of vibration and sound runs even when mAlert is false, because
        // stopBeaconTransmitter may already have cleared the flag.
        if( mAlert) {
            stopTimoutForSendingEvent();
            sendBroadcast(new Intent(ACTION_ALERT_STOPPED));
            mAlert = false;
        }
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.cancel();
        }
        vibrator = null;
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Any earlier timer is cancelled first, so at most one countdown can send a CARE event.
     */
    private void startTimoutForSendingEvent(int durationMillis) {
        if( timoutForSendingEvent != null) {
            timoutForSendingEvent.cancel();
        }
        timoutForSendingEvent = new CountDownTimer( durationMillis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                Log.i(TAG, "Timeout for sending event is triggered");
                // A CARE event is sent only if the alert lasted the whole timeout; stopAlert
                // cancels the timer before then.
                sendEvent(new Event(Event.CARE));
            }
        }.start();
    }

    private void stopTimoutForSendingEvent() {
        if( timoutForSendingEvent != null) {
            timoutForSendingEvent.cancel();
        }
    }

    /**
     * Posts the event as JSON under the "sEve" parameter to the server set in Preferences; both
     * receiver callbacks are empty, so the reply and any error are ignored.
     */
    private void sendEvent(Event event) {
        HashMap<String,String> params = new HashMap<>();
        params.put("sEve", event.JSONSerialize());
        Log.i(TAG,"sEve="+event.JSONSerialize());
        WSOutDoor wsOutDoor = new WSOutDoor(this, Preferences.getServerMiverel(),"EVENT_SetEventToDB_JSON", params, new WSOutDoor.Receiver() {
            @Override
            public void onDataReceived(String data) {
            }

            @Override
            public void onErrorReceived(String error) {
            }
        });
        wsOutDoor.send();
    }

    // BluetoothConnectivityListener

    @Override
    public void onBluetoothConnectivityChanged(boolean enabled) {
        // Only the off transition matters; turning Bluetooth back on does not restart anything.
        if( !enabled) {
            Log.i(TAG, "Bluetooth is off, stop all");
            stopBeaconManager();
        }
    }
}
