/*
 * Sends usage and error events to Google Analytics through EasyTracker, with one static method per
 * event kind. Each method shapes its arguments into a label and an optional numeric value and
 * passes them to sendEvent. sendEvent checks a feature flag on every call and adds a -dev suffix
 * to the action in debuggable builds. The debuggable check is cached in shared static state after
 * its first use.
 */
package com.ralrevio.connector.util.log;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.capabilities.FirmwareUpgrade;
import com.ralrevio.connector.capabilities.Rflkt;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.util.Features;

public abstract class GoogleAnalytics {
	
	private static Logger logger = new Logger(GoogleAnalytics.class);
	
	/**
	 * Null until isDebuggable first runs; after that it holds the answer for the rest of the
	 * process, so later contexts are not consulted.
	 */
	private static Boolean debuggable = null;
	
	public static void btConnected(Context context, ProductType productType) {
		sendEvent(context, "btConnected", productType.name(), null);
	}
	
	/**
	 * The string argument becomes the event label and bonded becomes the numeric value.
	 */
	public static void btConnectionStateTimes(Context context, String disconnectedDisabiggerMillis, Long bonded) {
		sendEvent(context, "btConnectionStateTimes", disconnectedDisabiggerMillis, bonded);
	}

	public static void deviceError(Context context, ProductType productType, HardwareConnectorEnums.SensorConnectionError sensorConnectionError) {
		sendEvent(context, "deviceError", sensorConnectionError + " (" + productType + ")", null);
	}

	public static void discoveredDevice(Context context, ProductType productType) {
		sendEvent(context, "discoveredDevice", productType.name(), null);
	}
	
	/**
	 * Builds the label as SimpleName.error: followed by each extra argument and a space, then
	 * trims it; e.g. class Foo, error "bad" and args 1 and "x" give "Foo.bad: 1 x". The same label
	 * is also logged.
	 */
	public static void error(Context context, Class<?> clazz, String error, Object ... strings) {
		StringBuilder sb = new StringBuilder();
		sb.append(clazz.getSimpleName()).append(".").append(error).append(": ");
		for (Object string : strings) {
			sb.append(string).append(" ");
		}
		String label = sb.toString().trim();
		sendEvent(context, "error", label, null);
		logger.e("error", clazz.getSimpleName(), label);
	}
	
	public static void firmwareUpgradeResult(Context context, ProductType productType, FirmwareUpgrade.FirmwareUpgradeResult firmwareUpgradeResult) {
		sendEvent(context, "firmwareUpgradeResult", firmwareUpgradeResult + " (" + productType + ")", null);
	}

	public static void firmwareUpgradeTime(Context context, ProductType productType, long seconds) {
		sendEvent(context, "firmwareUpgradeTime", productType.name(), seconds);
	}
	
	public static void rflktLoadResult(Context context, ProductType productType, Rflkt.LoadConfigResult loadResult) {
		sendEvent(context, "rflktLoadResult", loadResult + " (" + productType + ")", null);
	}
	
	public static void spindownComplete(Context context, ProductType productType, long spindownTimeMs) {
		sendEvent(context, "spindownComplete", productType.name(), spindownTimeMs);
	}
		
	private static boolean isDebuggable(Context context) {
		if (debuggable == null) {
			debuggable =  (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
		}
		return debuggable;
	}
	
	/**
	 * Every event shares the category "api"; value may be null, as it is for the label-only
	 * events.
	 */
	private static void sendEvent(Context context, String action, String label, Long value) {
		if (!Features.isEnabled(Features.Type.DISABLE_GOOGLE_ANALYTICS)) {
			logger.v("send enabled", action, label);
			// e.g. action "btConnected" is sent as "btConnected-dev" from a debuggable build,
			// which keeps development events apart from release ones.
			action += isDebuggable(context) ? "-dev" : "";
			EasyTracker.getInstance(context).send(MapBuilder.createEvent("api", action, label, value).build());
		} else {
			logger.v("send disabled", action, label);
		}
	}
}
