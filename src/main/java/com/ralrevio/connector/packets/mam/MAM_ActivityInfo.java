/*
 * Base for decoded activity-info records: holds the activity type, which each subclass passes up
 * before decoding its own fields.
 */
package com.ralrevio.connector.packets.mam;

import com.ralrevio.connector.capabilities.ActivityType;

public abstract class MAM_ActivityInfo {

	private final ActivityType activityType;

	protected MAM_ActivityInfo(ActivityType activityType) {
		this.activityType = activityType;
	}

	public ActivityType getActivityType() {
		return activityType;
	}

}
