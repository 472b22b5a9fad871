package com.ralrevio.connector.data;

/**
 * <p>The sensor data structures contain data from the sensors, and may contain some processed and/or static 
 * data.</p> 
 *
 */
public class SensorData {
    // Time at which the data was generated/received
    private final long dataTime;

    private final DisplaySettings settings = new DisplaySettings();

    /**
	 * Public constructor which initializes the member values to meaningful
	 * startup data
     * @param dataTime The time the data was generated/received.
	 */
	public SensorData(long dataTime) {
		this.dataTime = dataTime;
    }

	/**
	 * @return Returns the data time
	 */
    public long getDataTime() {
        return dataTime;
    }

    /**
     * @return Returns the display settings.
     */
    public DisplaySettings getSettings() {
        return settings;
    }

    public boolean isDataStale() {
        long currentTime = System.currentTimeMillis();
        long span = currentTime-dataTime;
        long secondDiff = span/1000;

        if (secondDiff > settings.getStaleDataTimeout()) {
            return true;
        }
        return false;
    }
}
