package com.miverel.neocare;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import com.miverel.neocare.app.App;
import com.miverel.neocare.app.Preferences;
import com.miverel.wsoutdoor.SOAPHelper;

import java.util.ArrayList;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.BeaconService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import standin.WSOutDoorServer;

/**
 * The phone's part that Robolectric does not do, for the App that it created from the manifest:
 * BLE present, location granted, a beacon service bound, sounds playable, the WS_OutDoor stand-in
 * running with Preferences pointed at it, and the services that the app starts run.
 */
public final class Phone {

    private static WSOutDoorServer server;

    private Phone() {
    }

    public static App app() {
        return (App) RuntimeEnvironment.getApplication();
    }

    public static WSOutDoorServer setUp() throws Exception {
        App app = app();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(App.getPermissions());
        // A plain messenger stands in for the beacon service: ranging results come from range().
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BeaconService.class),
                new Messenger(new Handler(Looper.getMainLooper())).getBinder());
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // A beacon's RSSI, negated, is its distance in decimetres.
        Beacon.setDistanceCalculator((txPower, rssi) -> -rssi / 10);
        if (server == null) {
            server = new WSOutDoorServer(0);
        }
        Preferences.setServerMiverel("localhost:" + server.getPort());
        return server;
    }

    /** The beacon manager outlives Robolectric's Application of each test. */
    public static void tearDown() {
        ReflectionHelpers.setStaticField(BeaconManager.class, "sInstance", null);
    }

    /** Hands the app one ranging cycle with beacons at these distances, in metres. */
    public static void range(double... metres) {
        List<Beacon> beacons = new ArrayList<>();
        for (double distance : metres) {
            beacons.add(new Beacon.Builder().setId1("4e454f53-4146-4500-0000-000000000000").setId2("1").setId3("2")
                    .setRssi((int) Math.round(-distance * 10)).build());
        }
        for (RangeNotifier notifier : BeaconManager.getInstanceForApplication(app()).getRangingNotifiers()) {
            notifier.didRangeBeaconsInRegion(beacons, new Region("com.miverel.neocare.region", null, null, null));
        }
        shadowOf(getMainLooper()).idle();
    }

    /** Runs the SOAPHelper calls that the app started, and those that their results start. */
    public static void runServices() {
        shadowOf(getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            if (SOAPHelper.class.getName().equals(intent.getComponent().getClassName())) {
                ServiceController<SOAPHelper> service = Robolectric.buildService(SOAPHelper.class, intent).create().startCommand(0, 1);
                shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).idle();
                service.destroy();
                shadowOf(getMainLooper()).idle();
            }
        }
    }
}
