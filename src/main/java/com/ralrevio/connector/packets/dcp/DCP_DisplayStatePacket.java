package com.ralrevio.connector.packets.dcp;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.common.display.DisplayButtonPosition;

/**
 * State the display sends on its own: byte 0 the page shown, byte 1 the pressed buttons as a mask
 * of DisplayButtonPosition bits.
 */
public class DCP_DisplayStatePacket extends DCP_Packet {

    private final int pageIndex;
    private final int buttonMask;

    public DCP_DisplayStatePacket(byte[] data) {
        super(Type.DCP_DisplayStatePacket);

        this.pageIndex = Decode.uint8(data[0]);
        this.buttonMask = Decode.uint8(data[1]);
    }

    public int getPageIndex() {
        return pageIndex;
    }

    /**
     * FRONT has mask 0 and so never reads as pressed.
     */
    public boolean isButtonPressed(DisplayButtonPosition position) {
        return (buttonMask & position.getMask()) != 0;
    }

    @Override
    public String toString() {
        return "DCP_DisplayStatePacket [pageIndex=" + pageIndex + ", buttonMask=" + buttonMask + "]";
    }
}
