/*
 * Registers, when constructed, a receiver for the adapter's state-change broadcast and passes only
 * the final on and off states to a single listener as a boolean. The listener may be set or
 * replaced later; changes that arrive while none is set are dropped.
 */
package com.miverel.neocare.util;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Follows the Bluetooth adapter's state and tells the listener when it turns on or off.
 */
public class BluetoothConnectivity {

    public interface BluetoothConnectivityListener {
        void onBluetoothConnectivityChanged(boolean enabled);
    }

    private BluetoothConnectivityListener listener;

    public BluetoothConnectivity(Context context) {
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without the state extra reads as ERROR and is ignored, like the
                // turning-on and turning-off steps.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (listener != null && (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF)) {
                    listener.onBluetoothConnectivityChanged(state == BluetoothAdapter.STATE_ON);
                }
            }
        }, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    public void setBluetoothConnectivityListener(BluetoothConnectivityListener listener) {
        this.listener = listener;
    }
}
