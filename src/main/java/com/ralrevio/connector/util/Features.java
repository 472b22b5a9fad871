package com.ralrevio.connector.util;

import android.os.Build;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.connections.params.ProductType;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

/**
 * Process-wide feature flags. A feature counts as enabled if it is on by default or enable()
 * received its UUID, and nothing removes an enabled feature.
 */
public class Features {
	
	/**
	 * To enable a feature, add the UUID of the requested feature to the set of enabled types.
	 */
	public enum Type {
		
		/**
		 * The two longs are the most and least significant halves of the UUID that enable()
		 * matches, so changing them breaks existing keys. Constants given a third argument of true
		 * are on by default.
		 */
		ADMIN_CONFIRMED_CONNECTION(
				-1103833908732997767L, -8710451073919780998L),
		CAPABILITY_ACTIVITY_CALIBRATION(
				3761145933074091707L, -8189751482489104807L),
		CAPABILITY_ACTIVITY_DOWNLOAD(											// Activity list and download capability
				-7305784984221300057L, -6277331563546454725L),
		DISABLE_GOOGLE_ANALYTICS(
				-5709156915969241137L, -7158794016689482770L),
		
		FIRMWARE_CHECK_BOISE (
				-5200240040847194946L, -7589426694826824729L, true),
		FIRMWARE_CHECK_ECHO (
				-8700678627895980936L,	-8298329280379210159L, true),
		FIRMWARE_CHECK_POST_SDK18(
				-2893291087089415764L, -5417772219284120659L, true),
		FIRMWARE_CHECK_PRE_SDK18(
				-8337533708643775205L, -5718415662620916654L),
		FIRMWARE_CHECK_STAGES (
				5071738535393707105L,			-7951345257460414717L),

		FIRMWARE_UPGRADE_BOISE (
				-4973781321757408785L, -5824280677894357784L),
		FIRMWARE_UPGRADE_ECHO (
				1515615806847141765L, 	-5075856844903900190L),
		FIRMWARE_UPGRADE_POST_SDK18(
				2742998735735440036L, -7734123329851310238L),
		FIRMWARE_UPGRADE_PRE_SDK18(
				-4170584839552348652L, -5897920285843409830L),
		FIRMWARE_UPGRADE_STAGES (
				1712944628979876766L,			-6696989852494188351L),
		
		;
		
		private final long mostSignificantBits;
		private final long leastSignificantBits;
		private final boolean enabledByDefault;

		/**
		 * Constructor.
		 * 
		 * @param uuidMsb	Most significant bits
		 * @param uuidLsb	Least significant bits
		 */
		Type(long uuidMsb, long uuidLsb) {
			this.mostSignificantBits = uuidMsb;
			this.leastSignificantBits = uuidLsb;
			this.enabledByDefault = false;
		}
		
		/**
		 * Constructor.
		 * 
		 * @param uuidMsb			Most significant bits
		 * @param uuidLsb			Least significant bits
		 * @param enabledByDefault	Feature enabled by default
		 */
		Type(long uuidMsb, long uuidLsb, boolean enabledByDefault) {
			this.mostSignificantBits = uuidMsb;
			this.leastSignificantBits = uuidLsb;
			this.enabledByDefault = enabledByDefault;
		}
		
		/**
		 * Query if feature enabled by default.
		 * 
		 * @return	True if enabled by default, <br>
		 * 			False otherwise. <br>
		 */
		private boolean isEnabledByDefault() {
			return enabledByDefault;
		}
		
		/**
		 * Query if UUID matches this feature's UUID.
		 * 
		 * @param uuid	Requested feature UUID.
		 * 
		 * @return	True if UUID matches, <br>
		 * 			False otherwise. <br>
		 */
		private boolean matches(UUID uuid) {
			return uuid.getMostSignificantBits() == mostSignificantBits && uuid.getLeastSignificantBits() == leastSignificantBits;
		}
		
		/**
		 * Cached once so enable() does not copy values() on every call.
		 */
		public final static Type[] VALUES = Type.values();		
	}
	
	/**
	 * Starts empty, and only enable() adds to it.
	 */
	private static final EnumSet<Type> enabledTypes = EnumSet.noneOf(Type.class);
	
	/**
	 * @param s		String UUID representing feature requested
	 * @return	True if feature enabled,<br>
	 * 			False if feature not enabled
	 */
	public static boolean enable(String s) {
		// A null string, a malformed UUID or any other exception is logged and yields false.
		try {
			UUID uuid = UUID.fromString(s.trim());
			
			for (Type type : Type.VALUES) {
				if (type.matches(uuid)) {
					enabledTypes.add(type);
					logger.i("enable", type);
					return true;
				}
			}
			
			logger.e("enable unrecognized key", s);
			return false;
		}
		
		catch (Exception e) {
			logger.e("enable", e.getMessage());
			e.printStackTrace();
			return false;
		}
	}
	
	private final static Logger logger = new Logger(Features.class);
	
	/**
	 * @param type		Feature type to check
	 * @return	True if the feature is enabled by default or has been enabled
	 */
	public static boolean isEnabled(Type type) {
		return type.isEnabledByDefault() || enabledTypes.contains(type);
	}
	
	/**
	 * Identify products that should be able to check for a firmware upgrade,
	 * depending upon the SDK level, the product type and the feature flags.
	 */
	public static boolean isFirmwareCheckEnabled(ProductType productType) {
		
		// SDK 19 and later uses the POST_SDK18 flag, and 18 or lower uses PRE_SDK18. Only
		// POST_SDK18 is on by default, so older devices need PRE_SDK18 enabled explicitly.
		boolean isApiGreaterOn18 = Build.VERSION.SDK_INT >18;
		
		boolean isEnabled = false;
		if (isApiGreaterOn18 && isEnabled(Type.FIRMWARE_CHECK_POST_SDK18)) {
			isEnabled = true;
		} else if (!isApiGreaterOn18 && isEnabled(Type.FIRMWARE_CHECK_PRE_SDK18)) {
			isEnabled = true;
		}
		// The SDK flag is a gate: without it no product passes, whatever its own flag says.
		if (isEnabled) {

			isEnabled = false;
			// Listed products need only the SDK gate, while ECHO, BOISE and STAGES also need their
			// own flag. The ECHO and BOISE check flags default on and STAGES does not.
			if (firmwareProductTypes.contains(productType)) {
				isEnabled = true;
			} else if (productType == ProductType.MAGELLAN_ECHO && isEnabled(Type.FIRMWARE_CHECK_ECHO)) {
				isEnabled = true;
			} else if (productType == ProductType.MAGELLAN_BOISE && isEnabled(Type.FIRMWARE_CHECK_BOISE)) {
				isEnabled = true;
			} else if (productType == ProductType.STAGES_POWER && isEnabled(Type.FIRMWARE_CHECK_STAGES)) {
				isEnabled = true;
			}
			
			if (isEnabled) {
				logger.i("isCheckEnabled check enabled for productType", productType);
				return true;
			} else {
				logger.i("isCheckEnabled check not enabled for productType", productType);
				return false;
			}
		} else {
			logger.i("isCheckEnabled check not enabled for SDK", Build.VERSION.SDK_INT);
			return false;
		}
	}
	
	/**
	 * Identify products that should be able to perform a firmware upgrade,
	 * depending upon the SDK level, the product type and the feature flags.
	 * 
	 * @param productType	Product type to check
	 */
	public static boolean isFirmwareUpgradeEnabled(ProductType productType) {
		
		boolean isApiGreaterOn18 = Build.VERSION.SDK_INT > 18;
		
		boolean isEnabled = false;
		// None of the upgrade flags is on by default, so every upgrade needs an SDK-level flag
		// enabled through enable().
		if (isApiGreaterOn18 && isEnabled(Type.FIRMWARE_UPGRADE_POST_SDK18)) {
			isEnabled = true;
		} else if (!isApiGreaterOn18 && isEnabled(Type.FIRMWARE_UPGRADE_PRE_SDK18)) {
			isEnabled = true;
		}
		if (isEnabled) {
			
			isEnabled = false;
			// As with the check, listed products pass on the SDK gate alone, and the three others
			// each need their own upgrade flag.
			if (firmwareProductTypes.contains(productType)) {
				isEnabled = true;
			} else if (productType == ProductType.MAGELLAN_ECHO && isEnabled(Type.FIRMWARE_UPGRADE_ECHO)) {
				isEnabled = true;
			} else if (productType == ProductType.MAGELLAN_BOISE && isEnabled(Type.FIRMWARE_UPGRADE_BOISE)) {
				isEnabled = true;
			} else if (productType == ProductType.STAGES_POWER && isEnabled(Type.FIRMWARE_UPGRADE_STAGES)) {
				isEnabled = true;
			}
			
			if (isEnabled) {
				logger.i("isUpgradeEnabled upgrade enabled for productType", productType);
				return true;
			} else {
				logger.i("isUpgradeEnabled upgrade not enabled for productType", productType);
				return false;
			}
		} else {
			logger.i("isUpgradeEnabled upgrade not enabled for SDK", Build.VERSION.SDK_INT);
			return false;
		}
	}
	
	/**
	 * Products here need only the SDK-level flag, not a per-product one.
	 */
	private static final List<ProductType> firmwareProductTypes = Arrays.asList(
			ProductType.WAHOO_BLUEHR,
			ProductType.WAHOO_BLUESC,
			ProductType.WAHOO_KICKR,
			ProductType.WAHOO_RFLKT,
			ProductType.WAHOO_RFLKT_PLUS,
			ProductType.WAHOO_RPM,
			ProductType.WAHOO_TICKR,
			ProductType.WAHOO_TICKR_RUN,
			ProductType.WAHOO_TICKR_X
	);
	
}
