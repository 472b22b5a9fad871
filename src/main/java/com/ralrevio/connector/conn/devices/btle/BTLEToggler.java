/*
 * Power-cycles the Bluetooth adapter. toggle disables it after registering a broadcast receiver,
 * and that receiver re-enables the adapter 1000 ms after the STATE_OFF broadcast. The toggling
 * flag in ToggleState, guarded by its own monitor, blocks a second toggle until STATE_ON clears it
 * and unregisters the receiver. toggle(int) runs the same sequence on the Handler after a delay.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.ralrevio.common.log.Logger;

public class BTLEToggler {

    private static final Logger logger = new Logger(BTLEToggler.class);

    private final ToggleState toggleState = new ToggleState(); // synchronise access
    /**
     * Created without a Looper argument, so it binds to the Looper of the constructing thread,
     * which must have one; delayed runnables run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Used to register the receiver and to look up the Bluetooth system service.
     */
    private Context context;
    
    public BTLEToggler(Context context) {
        this.context = context;
    }
    
    private void registerStateReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(stateReceiver, filter);
    }

    /**
     * Android throws IllegalArgumentException for a receiver that is not registered. Swallowing it
     * lets STATE_ON and a failed disable both call this without tracking registration.
     */
    private void unregisterStateReceiver() {
        try {
            context.unregisterReceiver(stateReceiver);
        } catch (IllegalArgumentException e) {

        }
    }
    
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra yields BluetoothAdapter.ERROR, which falls to the default branch
                // and is only logged.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                case BluetoothAdapter.STATE_ON:
                    logger.i("onReceive STATE_ON");

                    synchronized (toggleState) {
                        // Clearing the flag lets the next toggle proceed, and the receiver is
                        // removed since the cycle is over.
                        toggleState.toggling = false;
                    }

                    unregisterStateReceiver();
                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                    logger.i("onReceive STATE_TURNING_ON");
                    break;
                case BluetoothAdapter.STATE_OFF:
                    logger.i("onReceive STATE_OFF");

                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            BluetoothManager btManager = (BluetoothManager) BTLEToggler.this.context
                                    .getSystemService(Context.BLUETOOTH_SERVICE);
                            BluetoothAdapter btAdapter = btManager.getAdapter();

                            // If the adapter is already on when the delay ends, only an error is
                            // logged and enable is not called.
                            if (!btAdapter.isEnabled()) {
                                boolean rv = btAdapter.enable();
                                if (rv) {
                                    logger.i("enabling bluetooth");
                                } else {
                                    logger.e("btAdapter.enable() return false");
                                }
                            } else {
                                logger.e("Unexpected state after STATE_OFF delay");
                            }
                        }
                    }, 1000);
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    logger.i("onReceive STATE_TURNING_OFF");
                    break;
                default:
                    logger.e("onReceive UNKNWON_STATE", state);
                }
            }
        }
    };

    /**
     * The delay is in milliseconds, as Handler.postDelayed takes it. The boolean from toggle() is
     * discarded, so a rejected toggle shows only in the log.
     */
    public void toggle(int delay) {
        logger.i("toggle delay", delay);
        handler.postDelayed(new Runnable() {
            
            @Override
            public void run() {
                toggle();
            }
        }, delay);
    }
    
    /**
     * Returns false with no side effects when a toggle is already running or Bluetooth is off. The
     * receiver is registered before disable so the STATE_OFF broadcast cannot be missed; if
     * disable returns false, the receiver is removed again and toggling stays false. Two quick
     * calls: the first sets toggling, and the second returns false until STATE_ON arrives.
     */
    public boolean toggle() {
        logger.i("toggle");
        
        synchronized (toggleState) {
            if (toggleState.toggling) {
                logger.e("toggle called whilst already toggling");
                return false;
            }
            
            BluetoothManager btManager = (BluetoothManager) context
                    .getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter btAdapter = btManager.getAdapter();
            
            if (!btAdapter.isEnabled()) {
                logger.e("toggle called whilst BT is off");
                return false;
            }
            
            registerStateReceiver();
            
            boolean rv = btAdapter.disable();
            
            if (rv) {
                logger.i("toggle disabling bluetooth");
                toggleState.toggling = true;
                return true;
            } else {
                logger.e("toggle btAdapter.disable() returned false");
                unregisterStateReceiver();
                return false;
            }
        }
    }

    // //////////////////////////////////////////////////////
    // State
    // //////////////////////////////////////////////////////

    private class ToggleState {
        /**
         * Set only after a successful disable and cleared on STATE_ON, always inside
         * synchronized(toggleState).
         */
        boolean toggling;
    }

}
