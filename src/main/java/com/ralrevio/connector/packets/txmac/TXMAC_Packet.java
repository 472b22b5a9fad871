package com.ralrevio.connector.packets.txmac;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * Sensor packet with moving averages, a motion count and three optional fields (tap count, ground
 * contact time, vertical oscillation), each paired with a presence flag.
 */
public class TXMAC_Packet extends Packet {
	
	//	Data
	private boolean 		tapCountPresent;
	private int 			tapCount;
	private boolean 		gctPresent;
	private int 			gctMs;
	private boolean 		verticalOscPresent;
	private int 			verticalOsc;
	private final int 		maX;
	private final int 		maY;
	private final int 		maZ;
	private final int				motionCount;
	private final int		motionCountUpdateTime1024;
	
	/**
	 * Constructor.
	 * 
	 * @param rxTime			Reception time.
	 * @param maX				Moving average X.
	 * @param maY				Moving average Y.
	 * @param maZ				Moving average Z.
	 * @param motionCount		Motion count.
	 * @param motionCountTime	Motion count update time.
	 */
	public TXMAC_Packet(long rxTime, int maX, int maY, int maZ, int motionCount, int motionCountTime) {
		
		super(Packet.Type.TXMAC_Packet, rxTime);
		
		this.maX 					= maX;
		this.maY 					= maY;
		this.maZ 					= maZ;
		this.motionCount 			= motionCount;
		this.motionCountUpdateTime1024 = motionCountTime;
		// Ground contact time and vertical oscillation stay absent through field defaults until
		// setGctMs or setVerticalOsc is called.
		tapCountPresent				= false;
		tapCount 					= 0;
	}
	
	/**
	 * Constructor.
	 * 
	 * @param decoder	Decoder.
	 */
	public TXMAC_Packet(Decoder decoder) {
		
		super(Packet.Type.TXMAC_Packet);
		
		int flags;
		// Fixed part, read in wire order: flags (1 byte), update time (2), motion count (1), then
		// X, Y, Z (3 each), 12 bytes in all.
		flags							= decoder.uint8();
		motionCountUpdateTime1024 			= decoder.uint16();
		motionCount 					= decoder.uint8();
		maX									= decoder.uint24();
		maY									= decoder.uint24();
		maZ									= decoder.uint24();
		
		// Optional fields follow in bit order 0x01, 0x02, 0x04, and each is read only when its bit
		// is set, so a cleared bit shifts later fields forward. With flags 0x06, ground contact
		// time is bytes 12-13 and vertical oscillation bytes 14-15.
		tapCountPresent 			= (flags & 0x01) > 0;
		if (tapCountPresent) {
			tapCount				= decoder.uint8();
		} else {
			tapCount 				= 0;
		}
		
		gctPresent 					= (flags & 0x02) > 0;
		if (gctPresent) {
			gctMs 					= decoder.uint16();
		} else {
			gctMs 					= 0;
		}
		
		verticalOscPresent 			= (flags & 0x04) > 0;
		if (verticalOscPresent) {
			verticalOsc 			= decoder.uint16();
		} else {
			verticalOsc 			= 0;
		}
	}
	
	/**
	 * Storing a value also marks it present, and nothing clears the flag afterwards.
	 */
	public TXMAC_Packet setGctMs(int gctMs) {
		this.gctMs 					= gctMs;
		gctPresent 					= true;
		return this;
	}
	
	public TXMAC_Packet setVerticalOsc(int verticalOsc) {
		this.verticalOsc			= verticalOsc;
		verticalOscPresent 			= true;
		return this;
	}
	
	/**
	 * @return 		Ground Contact Time in milliseconds.
	 */
	public int getGctMs() {
		return gctMs;
	}	
	
	/**
	 * @return 		Moving Average X.
	 */
	public int getMa_x() {
		return maX;
	}
	
	/**
	 * @return 		Moving Average Y.
	 */
	public int getMa_y() {
		return maY;
	}
	
	/**
	 * @return 		Moving Average Z.
	 */
	public int getMa_z() {
		return maZ;
	}
	
	/**
	 * @return 		Motion Count.
	 */
	public int getMotionCount() {
		return motionCount;
	}
	
	/**
	 * @return 		Motion Count update time.
	 */
	public int getMotionCountUpdateTime1024() {
		return motionCountUpdateTime1024;
	}
	
	/**
	 * @return 		Tap Count.
	 */
	public int getTapCount() {
		// Returns 0 when hasTapCount is false, so check the flag to tell an absent count from a
		// real zero.
		return tapCount;
	}
	
	/**
	 * @return 		Vertical Oscillation.
	 */
	public int getVerticalOsc() {
		return verticalOsc;
	}
	
	public boolean hasGct() {
		return gctPresent;
	}
	
	public boolean hasTapCount() {
		return tapCountPresent;
	}
	
	public boolean hasVerticalOsc() {
		return verticalOscPresent;
	}
		
	@Override
	public String toString() {
		return "TXMAC_Packet [gctMs=" + gctMs + ", hasGct=" + gctPresent + ", hasTapCount=" + tapCountPresent
							+ ", hasVerticalOsc=" + verticalOscPresent + ", ma_x=" + maX + ", ma_y=" + maY + ", ma_z="
							+ maZ + ", motionCount=" + motionCount + ", motionCountUpdateTime1024="
							+ motionCountUpdateTime1024 + ", tapCount=" + tapCount + ", verticalOsc=" + verticalOsc + "]";
	}
	
}   /* end of class TXMAC_Packet */
