package com.ralrevio.connector.packets;

/**
 * A packet that may carry a cumulative wheel revolution count and the tick time of its last
 * event.
 */
public interface WheelRevsPacket {

	boolean hasWheelRevs();

	long getWheelRevs();

	int getWheelRevsTicks();

	int getWheelRevsTickRolloverMs();

	int getWheelRevsTicksPerSecond();
}
