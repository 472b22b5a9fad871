package com.ralrevio.connector.sim;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/**
 * Stands in for the phone's Bluetooth radio being switched off and on, which Robolectric's adapter shadow does
 * without a word: disable() and enable() pass through the turning states and announce each state with the
 * ACTION_STATE_CHANGED broadcast, a moment later, as Android does. Used with @Config(shadows = SimRadio.class).
 */
@Implements(BluetoothAdapter.class)
public class SimRadio extends ShadowBluetoothAdapter {

    private final Handler radio = new Handler(Looper.getMainLooper());

    @Implementation
    @Override
    protected boolean disable() {
        move(BluetoothAdapter.STATE_ON, BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF);
        return true;
    }

    @Implementation
    @Override
    protected boolean enable() {
        move(BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_TURNING_ON, BluetoothAdapter.STATE_ON);
        return true;
    }

    private void move(int from, int via, int to) {
        setState(via);
        radio.post(() -> announce(from, via));
        radio.postDelayed(() -> {
            setState(to);
            announce(via, to);
        }, 100);
    }

    private static void announce(int previous, int state) {
        Intent intent = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
        intent.putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous);
        intent.putExtra(BluetoothAdapter.EXTRA_STATE, state);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }
}
