/*
 * Runs the start screen. onCreate fills the shared Global state in a fixed order (version flags,
 * database, settings and filter, data lists, status line), wires every button to onClick and
 * starts location updates that last until onDestroy. onClick opens the matching screen or toggles
 * a track, and a non-null Global.actTrack is what marks a running track. While a track runs, rTick
 * fires once a second on the main looper and copies Global.actHF into the track. When the settings
 * enable the belt, startHF connects the first heart-rate sensor found so its readings overwrite
 * Global.actHF; stopHF and stopTrack release it and reset the value.
 */
package com.mivotix.ibody.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mivotix.ibody.app.Bloodvalues.AllBloodValues;
import com.mivotix.ibody.app.Bloodvalues.BloodvaluesActivity;
import com.mivotix.ibody.app.DoItRight.AllUebungen;
import com.mivotix.ibody.app.DoItRight.DoitsActivity;
import com.mivotix.ibody.app.Fitness.AllFitnesses;
import com.mivotix.ibody.app.Fitness.FitnessActivity;
import com.mivotix.ibody.app.Setup.SetupObject;
import com.mivotix.ibody.app.Sports.AllSports;
import com.mivotix.ibody.app.Tracking.OneTrack;
import com.mivotix.ibody.app.Tracking.TrackingService;
import com.mivotix.ibody.app.Weights.AllWeights;
import com.mivotix.ibody.app.Weights.WeightsActivity;
import com.mivotix.ibody.app.helpers.DataBaseHelper;
import com.ralrevio.connector.HardwareConnector;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.Heartrate;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;

import java.io.File;

/**
 * Start screen: sets up Global (version, database, settings, filter, lists, status line), keeps the
 * current position while it lives and opens each screen; records a GPS track, with the heart rate
 * of a Bluetooth belt when the settings ask for one.
 */
public class MainActivity extends Activity implements View.OnClickListener {

    /**
     * Created directly rather than started as a service. Its fields are set before prepare, and
     * its location updates run from onCreate until onDestroy.
     */
    private TrackingService ts;
    /**
     * Main-looper handler that carries the self-reposting rTick chain while a track runs.
     */
    private final Handler hTick = new Handler(Looper.getMainLooper());
    /**
     * startHF sets it, and stopHF shuts it down and clears it, so null means there is nothing to
     * release.
     */
    private HardwareConnector hc;   //nur während eines Tracks mit Brustgurt

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Version aus dem Flavour des Builds (lite_nw_de: Nordic Walking = ATTRAC, lite)
        Global.vVersion = BuildConfig.FLAVOR.contains("nw") ? Global.VERSION.ATTRAC : Global.VERSION.IBODY;
        // Both tests read the same flavour name independently, so either version can also be lite.
        Global.isLiteVersion = BuildConfig.FLAVOR.startsWith("lite");

        //Datenbank: DataBaseHelper wählt DB_PATH nach der Version, der Ordner muss vor dem ersten Kopieren da sein
        Global.dbh = new DataBaseHelper(this);
        // mkdirs just returns false when the folder already exists, so repeated starts are
        // unaffected.
        new File(DataBaseHelper.DB_PATH).mkdirs();
        Global.dbh.openDataBase();

        //Einstellungen: restorePreferences liest schon Global.so
        Global.so = new SetupObject(this);
        Global.so.restorePreferences();
        Global.pFilterKind = Global.so.pFilterKind;
        Global.pDateFilterFrom = Global.so.pStartFilterFrom;
        Global.pDateFilterTo = Global.so.pStartFilterTo;

        Global.aw = new AllWeights();
        Global.ab = new AllBloodValues();
        Global.af = new AllFitnesses();
        Global.as = new AllSports();
        Global.au = new AllUebungen();

        //Erweiterungsdateien tragen den Versionscode der App
        Global.expMainFileNumber = BuildConfig.VERSION_CODE;
        Global.expPatchFileNumber = BuildConfig.VERSION_CODE;

        setContentView(R.layout.main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Global.tvStatusText = (TextView) findViewById(R.id.tvStatusText);
        // The layout's initial status text is kept so stopTrack can put it back after the
        // running-track text.
        Global.defaultStatusText = Global.tvStatusText.getText().toString();

        findViewById(R.id.btnGewicht).setOnClickListener(this);
        findViewById(R.id.btnBlutwerte).setOnClickListener(this);
        findViewById(R.id.btnFitness).setOnClickListener(this);
        findViewById(R.id.btnDoit).setOnClickListener(this);
        findViewById(R.id.btnKaufen).setOnClickListener(this);
        findViewById(R.id.btnNotfall).setOnClickListener(this);
        findViewById(R.id.btnTrack).setOnClickListener(this);

        //Standort auch ohne Track, für die Notfall-Info
        ts = new TrackingService();
        // Context and activity are assigned before prepare, and prepare runs before
        // startLocationUpdates.
        ts.mContext = this;
        ts.aActivity = this;
        ts.prepare();
        ts.startLocationUpdates();
    }

    @Override
    protected void onDestroy() {
        // The tick is removed first so it cannot fire while the track state is being torn down.
        // stopHF does nothing when no belt was set up.
        hTick.removeCallbacks(rTick);
        stopHF();
        ts.stopLocationUpdates();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // These are separate ifs, not else-if, but the ids differ, so at most one matches. For
        // btnTrack, intent stays null and no screen is started.
        Intent intent = null;
        if (v.getId() == R.id.btnGewicht) intent = new Intent(this, WeightsActivity.class);
        if (v.getId() == R.id.btnBlutwerte) intent = new Intent(this, BloodvaluesActivity.class);
        if (v.getId() == R.id.btnFitness) intent = new Intent(this, FitnessActivity.class);
        if (v.getId() == R.id.btnDoit) intent = new Intent(this, DoitsActivity.class);
        if (v.getId() == R.id.btnKaufen) intent = new Intent(this, PurchaseViewActivity.class);
        if (v.getId() == R.id.btnNotfall) {
            intent = new Intent(this, NotfallInfoViewActivity.class);
            //ohne aktuellen Standort zeigt die Notfall-Info "nicht ermittelbar"
            if (Global.actLocation != null) {
                intent.putExtra("LAT", String.valueOf(Global.actLocation.getLatitude()));
                intent.putExtra("LON", String.valueOf(Global.actLocation.getLongitude()));
            }
        }
        if (v.getId() == R.id.btnTrack) {
            if (Global.actTrack == null) startTrack();
            else stopTrack();
        }
        if (intent != null) startActivity(intent);
    }

    private void startTrack() {
        Global.actTrack = new OneTrack();
        // This runs only with pBluetoothHF set. Otherwise no belt is searched, and the track's
        // pulse entries take whatever Global.actHF holds, which is 0 after any earlier stopTrack.
        if (Global.so.pBluetoothHF) startHF();
        hTick.postDelayed(rTick, 1000);
        ((Button) findViewById(R.id.btnTrack)).setText(R.string.TrackBeenden);
    }

    private void stopTrack() {
        // The tick is removed before actTrack is cleared, because rTick dereferences
        // Global.actTrack and would throw if it ran once more.
        hTick.removeCallbacks(rTick);
        Global.actTrack.saveTrack();   //als Fitness-Eintrag
        Global.actTrack = null;
        stopHF();
        // Reset so the next track does not start with the previous belt's last reading.
        Global.actHF = 0;
        ((Button) findViewById(R.id.btnTrack)).setText(R.string.TrackStarten);
        Global.tvStatusText.setText(Global.defaultStatusText);
    }

    //jede Sekunde: Zeit und Puls an den Track
    private final Runnable rTick = new Runnable() {
        @Override
        public void run() {
            // The latest pulse is copied in before addHFEntry. It stays 0 when no belt is used or
            // none has reported yet.
            Global.actTrack.actHF = Global.actHF;
            Global.actTrack.addTimeSecond();
            Global.actTrack.addHFEntry();
            Global.tvStatusText.setText(getString(R.string.TrackLaeuft, Global.actTrack.getElapTimeinHMS(), Global.actTrack.getDistanceFormatted()));
            // Each run schedules the next, so the chain continues until removeCallbacks in
            // stopTrack or onDestroy.
            hTick.postDelayed(this, 1000);
        }
    };

    //verbindet den ersten gefundenen Pulsgurt, Global.actHF folgt seinem Puls
    private void startHF() {
        hc = new HardwareConnector(this, new HardwareConnector.Callback() {
            public void disconnectedSensor(SensorConnection sensorConnection) { }
            public void connectedSensor(SensorConnection sensorConnection) { }
            public void connectorStateChanged(HardwareConnectorTypes.NetworkType networkType, HardwareConnectorEnums.HardwareConnectorState connectorState) { }
            public void onFirmwareUpdateRequired(SensorConnection sensorConnection, String currentFwVersion, String requiredFwVersion) { }
            public void hasData() { }
        });
        hc.startDiscovery(HardwareConnectorTypes.SensorType.HEARTRATE, HardwareConnectorTypes.NetworkType.BTLE, new DiscoveryListener() {
            public void onDeviceDiscovered(ConnectionParams connectionParams) {
                // The first discovery stops discovery, so isDiscovering turns false and later
                // discoveries return here. hc is also null once stopHF has run.
                if (hc == null || !hc.isDiscovering(HardwareConnectorTypes.NetworkType.BTLE)) return;   //nur der erste
                hc.stopDiscovery(HardwareConnectorTypes.NetworkType.BTLE);
                hc.requestSensorConnection(connectionParams, new SensorConnection.Listener() {
                    public void onSensorConnectionStateChanged(SensorConnection sensorConnection, HardwareConnectorEnums.SensorConnectionState newState) { }
                    public void onSensorConnectionError(SensorConnection sensorConnection, HardwareConnectorEnums.SensorConnectionError error) { }
                    public void onNewCapabilityDetected(SensorConnection sensorConnection, Capability.CapabilityType capabilityType) {
                        if (capabilityType != Capability.CapabilityType.Heartrate) return;
                        Heartrate hr = (Heartrate) sensorConnection.getCurrentCapability(capabilityType);
                        // The null check covers a capability that holds no reading yet.
                        if (hr.getHeartrateData() != null) Global.actHF = (short) hr.getHeartrateData().getHeartrateBpm();   //die Messung, mit der der Puls gemeldet wurde
                        hr.addListener(new Heartrate.Listener() {
                            // Every notification overwrites Global.actHF. rTick samples it once a
                            // second, so only the latest reading in each second reaches the track.
                            public void onHeartrateData(Heartrate.Data data) { Global.actHF = (short) data.getHeartrateBpm(); }
                            public void onHeartrateDataReset() { }
                        });
                    }
                });
            }
            public void onDiscoveredDeviceRssiChanged(ConnectionParams connectionParams, int rssi) { }
            public void onDiscoveredDeviceLost(ConnectionParams connectionParams) { }
        });
    }

    //trennt den Pulsgurt, falls einer verbunden wird oder ist
    private void stopHF() {
        if (hc != null) {
            // Discovery is stopped as well, for the case where no belt has been found yet.
            // Clearing hc makes a second call, as from onDestroy after stopTrack, do nothing.
            hc.stopDiscovery(HardwareConnectorTypes.NetworkType.BTLE);
            hc.shutdown();
            hc = null;
        }
    }
}
