/*
 * Decodes a trainer spindown result and exposes it through BikeTrainer.SpinDownResult. The first
 * six bytes are read as three unsigned 16-bit values: time, temperature and offset. Time is scaled
 * from thousandths. Temperature is scaled from hundredths and then shifted down by 300. The offset
 * is kept as the raw value.
 */
package com.ralrevio.connector.packets.cpmcpw;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.connector.capabilities.BikeTrainer;

public class CPMCPW_SpindownResultPacket extends CPMCPW_Packet implements BikeTrainer.SpinDownResult {

    private final int offset;
    private final float temp;
    private final float time;

    public CPMCPW_SpindownResultPacket(byte[] cpmcpw_packet) {
        super(Type.CPMCPW_SpindownResultPacket);

        // The array must hold at least six bytes, or indexing throws.
        final int time_16 = Decode.uint16(cpmcpw_packet[0], cpmcpw_packet[1]);
        final int temp_16 = Decode.uint16(cpmcpw_packet[2], cpmcpw_packet[3]);
        final int offset_16 = Decode.uint16(cpmcpw_packet[4], cpmcpw_packet[5]);

        // Division is done in double before the narrowing cast, e.g. a raw value of 12500 gives
        // 12.5.
        time = (float) (time_16 / 1000.0);

        // For example, a raw value of 32500 gives 325.0, and subtracting 300 leaves 25.0.
        float temperature = (float) (temp_16 / 100.0);
        temperature -= 300; // raw value is offset by 300
        temp = temperature;

        offset = offset_16;
    }

    @Override
    public int getOffset() {
        return offset;
    }

    @Override
    public float getTemp() {
        return temp;
    }

    @Override
    public float getTime() {
        return time;
    }

    @Override
    public String toString() {
        return "CPMCPW_SpindownResultPacket [offset=" + offset + ", temp=" + temp + ", time=" + time + "]";
    }
}
