package com.ralrevio.connector.packets;

/**
 * A packet that may carry a cumulative crank revolution count and the tick time of its last
 * event.
 */
public interface CrankRevsPacket {

	boolean hasCrankRevs();

	int getCrankRevs();

	int getCrankRevsTicks();

	int getCrankRevsTickRolloverMs();

	int getCrankRevsTicksPerSecond();
}
