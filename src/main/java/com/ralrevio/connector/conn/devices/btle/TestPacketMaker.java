/*
 * Builds HRM, CSCM and CPMMW packets from test broadcast intents. populateFilter adds the three
 * action strings, and createPacketFromIntent picks the builder by action, reading each field from
 * an int extra. Optional fields default to -1 and are applied only when non-negative. Every packet
 * is stamped with System.currentTimeMillis().
 */
package com.ralrevio.connector.conn.devices.btle;

import android.content.Intent;
import android.content.IntentFilter;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.CPMMW_Packet;
import com.ralrevio.connector.packets.CSCM_Packet;
import com.ralrevio.connector.packets.HRM_Packet;
import com.ralrevio.connector.packets.Packet;

public class TestPacketMaker {
    
    private static final Logger logger = new Logger(TestPacketMaker.class);
    
    public static CPMMW_Packet create_CPMM_WahooPacket(Intent intent) {
        // Passed to the constructor even when the extra is missing, so the packet then carries -1.
        int instantPower = intent.getIntExtra("instantPowerWatts", -1);
        int leftPedalPower = intent.getIntExtra("leftPedalPowerPercent", -1);
        // The multiplication happens before the check below: a missing extra gives 32 * -1 = -32,
        // which is skipped, while accumTorqueNm = 5 stores 160.
        int accumTorque = 32 * intent.getIntExtra("accumTorqueNm", -1);
        int wheelRevs = intent.getIntExtra("wheelRevs", -1);
        int wheelRevsTime = intent.getIntExtra("wheelRevsTime1024", -1);
        int crankRevs = intent.getIntExtra("crankRevs", -1);
        int crankRevsTime = intent.getIntExtra("crankRevsTime1024", -1);

        CPMMW_Packet testpack = new CPMMW_Packet(System.currentTimeMillis(), instantPower);

        if (leftPedalPower >= 0) {
            testpack.setPedalPowerBalance(leftPedalPower);
        }
        if (accumTorque >= 0) {
            testpack.setAccumulatedTorque(accumTorque);
        }
        if (crankRevs >= 0) {
            // The time extra defaults to -1 and is passed as-is whenever the count is present.
            testpack.setCrankRevs(crankRevs, crankRevsTime);
        }
        if (wheelRevs >= 0) {
            testpack.setWheelRevs(wheelRevs, wheelRevsTime);
        }
        return testpack;
    }

    public static CSCM_Packet create_CSCM_Packet(Intent intent) {
        int crankRevs = intent.getIntExtra("crankRevs", -1);
        int crankRevsTime = intent.getIntExtra("crankRevsTime1024", -1);

        int wheelRevs = intent.getIntExtra("wheelRevs", -1);
        int wheelRevsTime = intent.getIntExtra("wheelRevsTime1024", -1);

        CSCM_Packet testpack = new CSCM_Packet(System.currentTimeMillis());
        if (wheelRevs >= 0) {
            testpack.setWheelRevs(wheelRevs, wheelRevsTime);
        }

        if (crankRevs >= 0) {
            testpack.setCrankRevs(crankRevs, crankRevsTime);
        }

        return testpack;
    }

    public static HRM_Packet create_HRM_Packet(Intent intent) {
        // Defaults to 0 rather than -1, and this packet has no optional fields.
        int bpm = intent.getIntExtra("bpm", 0);
        HRM_Packet testpack = new HRM_Packet(bpm, System.currentTimeMillis());
        
        return testpack;
    }

    
    /**
     * Returns null for any other action; the action must be non-null because equals is called on
     * it.
     */
    public static Packet createPacketFromIntent(Intent intent){
        String intentAction = intent.getAction();
        Packet result = null;
        if (intentAction.equals("BTLE_TEST_HRM_PACKET")){
            result = create_HRM_Packet(intent);
        } else if (intentAction.equals("BTLE_TEST_CSCM_PACKET")) {
            result = create_CSCM_Packet(intent);
        } else if (intentAction.equals("BTLE_TEST_CPMMW_PACKET")) {
            result = create_CPMM_WahooPacket(intent);
        }
        
        return result;
    }
    /**
     * Adds the same three action strings createPacketFromIntent checks; an action missing here
     * never reaches it.
     */
    public static void populateFilter(IntentFilter intentFilter){
        intentFilter.addAction("BTLE_TEST_HRM_PACKET");
        intentFilter.addAction("BTLE_TEST_CSCM_PACKET");
        intentFilter.addAction("BTLE_TEST_CPMMW_PACKET");

    }
    
}
