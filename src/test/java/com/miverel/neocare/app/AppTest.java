/*
 * Checks what the App sets up when Robolectric creates it from the manifest, the Preferences
 * defaults and how they are stored, and the range of sound ids. tearDown clears the beacon manager
 * singleton, so each test's App gets a new one.
 */
package com.miverel.neocare.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.miverel.neocare.Phone;
import com.miverel.neocare.R;
import com.miverel.neocare.activity.MainActivity;
import com.miverel.neocare.model.RawSoundFiles;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.service.RunningAverageRssiFilter;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @After
    public void tearDown() {
        Phone.tearDown();
    }

    @Test
    public void onCreateFromTheManifestSetsUpForegroundScanning() {
        // No setup runs in this test: the App's onCreate has already given the beacon manager its
        // foreground notification, id 123 and the running-average RSSI filter, and its channel
        // must exist.
        App app = Phone.app();
        BeaconManager beaconManager = BeaconManager.getInstanceForApplication(app);
        Notification notification = beaconManager.getForegroundServiceNotification();

        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(notification.getChannelId()));
        assertEquals("Proximity detection activated", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Keep your distance", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_hand, notification.getSmallIcon().getResId());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(123, beaconManager.getForegroundServiceNotificationId());
        assertEquals(RunningAverageRssiFilter.class, BeaconManager.getRssiFilterImplClass());
    }

    @Test
    public void preferencesAreKeptInSharedPreferencesWithTheirDefaults() {
        assertEquals(2f, Preferences.getMinimumDistance(), 0);
        assertEquals(5, Preferences.getTimeout());
        assertEquals(1, Preferences.getSound());
        assertTrue(Preferences.getVibrator());

        Preferences.setMinimumDistance(0.5f);

        // Reading the raw file named Preferences shows that the setter writes the value to storage
        // and does not only keep it in memory.
        assertEquals(0.5f, Phone.app().getSharedPreferences("Preferences", Context.MODE_PRIVATE).getFloat("MinimumDistance", 0), 0);
        assertEquals(0.5f, Preferences.getMinimumDistance(), 0);
    }

    @Test
    public void soundIdsRunFromOneToSix() {
        assertEquals(R.raw.ping, RawSoundFiles.get(1));
        assertEquals(R.raw.klaxon, RawSoundFiles.get(6));
        // Ids outside 1 to 6, on either side, give -1 instead of a resource.
        assertEquals(-1, RawSoundFiles.get(0));
        assertEquals(-1, RawSoundFiles.get(7));
    }
}
