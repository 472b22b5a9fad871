/*
 * Turns GPS location fixes into speed samples: start() registers a listener with the system
 * location service, each fix becomes a SpeedProvider.Data kept as the latest value and passed to
 * registered listeners, and stop() unregisters. The listener set, the latest sample and the
 * started flag share one GpsState object, whose monitor guards every read and write of them.
 * Listener callbacks run outside that lock, posted to a Handler.
 */
package com.ralrevio.connector;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.SpeedProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GpsConnector implements SpeedProvider {
    private static final Logger log = new Logger(GpsConnector.class);

    /**
     * Keeps all mutable state behind a single monitor; speedData stays null until the first fix
     * arrives, so getSpeedData() returns null before then.
     */
    private static class GpsState {
        final Set<SpeedProvider.Listener> listeners = new HashSet<SpeedProvider.Listener>();
        SpeedProvider.Data speedData;
        boolean started;
    }

    /**
     * Built with the no-argument constructor, so it posts to the Looper of the thread that creates
     * the connector, and listeners are called on that thread.
     */
    private final Handler handler = new Handler();
    private final GpsState state = new GpsState();
    private Context context;

    public GpsConnector(Context context) {
        this.context = context;
    }

    @Override
    public void addListener(Listener listener) {
        synchronized (state) {
            synchronized (state) {
                state.listeners.add(listener);
            }
        }
    }

    @Override
    public SpeedProvider.Data getSpeedData() {
        synchronized (state) {
            return state.speedData;
        }
    }

    @Override
    public void removeListener(Listener listener) {
        synchronized (state) {
            state.listeners.remove(listener);
        }
    }

    public void start() {
        log.i("start");
        synchronized (state) {
            // The flag is set under the lock, but the location manager is called after the lock is
            // released; a repeated start() returns here, so the listener is registered only once.
            if (state.started)
                return;
            state.started = true;
        }

        // Turn on the GPS listening for updates
        LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        // A minimum time and distance of zero ask for every update the GPS provider produces.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
    }

    public void stop() {
        log.i("stop");
        synchronized (state) {
            if (!state.started)
                return;
            state.started = false;
        }

        // Turn off the GPS listening for updates
        LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(locationListener);
    }

    LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // receives location update from GPS
            log.d("onLocationChanged", location);
            synchronized (state) {
                TimeInstant timestamp = TimeInstant
                        .fromMillisecondsSinceRef(location.getTime());
                Speed speed = Speed.fromMetersPerSecond(location.getSpeed());
                // Data receives the time the fix was received, the fix's own time from
                // location.getTime(), and its speed in meters per second.
                state.speedData = new Data(TimeInstant.now(), timestamp, speed);
                notifyGpsSpeedData(state.speedData);
            }
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle b) {
            // not needed
        }

        @Override
        public void onProviderDisabled(String s) {
            // not needed
        }

        @Override
        public void onProviderEnabled(String s) {
            // not needed
        }
    };

    protected void notifyGpsSpeedData(final Data data) {
        log.d("notifyGpsSpeedData", data);
        final List<Listener> listenersCopy;
        synchronized (state) {
            if (state.listeners.isEmpty())
                return;
            // Listeners run from this snapshot, so one can add or remove itself during the
            // callback without changing what this dispatch reaches; the snapshot comes from a
            // HashSet, so it has no duplicates and no defined order.
            listenersCopy = new ArrayList<Listener>(state.listeners);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener l : listenersCopy) {
                    l.onSpeedData(data);
                }
            }
        });
    }

}
