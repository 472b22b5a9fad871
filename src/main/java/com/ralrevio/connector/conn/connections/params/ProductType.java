/*
 * Maps an advertised device name to a known accessory and its fixed set of capabilities. Each
 * constant holds one or more regular expressions. fromName tests them in declaration order with
 * String.matches, which must match the whole name, and returns the first constant that fits, or
 * UNKNOWN.
 */
package com.ralrevio.connector.conn.connections.params;

import com.ralrevio.connector.capabilities.Capability.CapabilityType;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
Accessories recognised by their advertised name, 
and the capabilities they support.
*/
public enum ProductType {
	
	/**
	 * The trailing .* is what lets suffixed names match, such as "Wahoo HRM 1A2B". The anchors add
	 * nothing, because String.matches already requires a full match.
	 */
	WAHOO_BLUEHR(
			"^Wahoo HRM.*",
			CapabilityType.Heartrate,
			CapabilityType.FirmwareRevision
	),
	
	WAHOO_BLUESC(
			new String [] {
					"^Wahoo BlueSC.*",
					"^Wahoo BlueSC [0-9a-fA-F]{4}$"
			},
			CapabilityType.CrankRevs,
			CapabilityType.WheelRevs,
			CapabilityType.FirmwareRevision
	),
	
	/**
	 * Exact match only, so "TICKR RUN" does not match here and falls through to WAHOO_TICKR_RUN,
	 * while "TICKR 1A2B" matches the second pattern.
	 */
	WAHOO_TICKR(
			new String [] {
					"^TICKR$",
					"^TICKR [0-9a-fA-F]{4}$"
			},
			CapabilityType.Heartrate,
			CapabilityType.FirmwareUpgrade,
			CapabilityType.FirmwareRevision
	),
	
	WAHOO_TICKR_RUN(
			new String [] {
					"^TICKR RUN$",
					"^TICKR RUN [0-9a-fA-F]{4}$"
			},
			CapabilityType.Heartrate,
			CapabilityType.FirmwareUpgrade,
			CapabilityType.FirmwareRevision
	),
	
	WAHOO_TICKR_X(
			new String [] {
					"^TICKR X$",
					"^TICKR X [0-9a-fA-F]{4}$"
			},
			CapabilityType.Heartrate,
			CapabilityType.FirmwareUpgrade,
			CapabilityType.FirmwareRevision
	),
	
	WAHOO_KICKR(
			"^Wahoo KICKR$", 
			CapabilityType.WheelRevs,
			CapabilityType.BikePower,
			CapabilityType.FirmwareUpgrade,
			CapabilityType.FirmwareRevision
	),
	
	WAHOO_RPM(
			new String [] {
					"^Wahoo Cadence Pod$",
					"^RPM$",
					"^RPM [0-9a-fA-F]{4}$"
			},
			CapabilityType.CrankRevs,
			CapabilityType.FirmwareUpgrade,
			CapabilityType.FirmwareRevision
	),

	WAHOO_RFLKT(
			"^RFLKT$",
			CapabilityType.Rflkt,
			CapabilityType.FirmwareUpgrade,
			CapabilityType.FirmwareRevision
	),

	/**
	 * The plus is escaped to match a literal "RFLKT+".
	 */
	WAHOO_RFLKT_PLUS(
			"^RFLKT\\+$",
			CapabilityType.Rflkt,
			CapabilityType.FirmwareUpgrade,
			CapabilityType.FirmwareRevision
	),

	
	WAHOO_BALANCE(
			"^Wahoo Scale.*",
			new CapabilityType [] {
		}
	),
	
	MAGELLAN_ECHO(
			"^Echo$",
			CapabilityType.Rflkt
	),
	
	MAGELLAN_BOISE(
			"^Boise$",
			CapabilityType.Rflkt
	),
	
	/**
	 * Requires the trailing space, so only "CASIO STB-1000 " with that space matches.
	 */
	CASIO_STB1000(
			"^CASIO STB-1000 $",
			new CapabilityType [] {
		}
	),
	
	/**
	 * Without wildcards this accepts only the exact name stages_power_meter.
	 */
	STAGES_POWER(
				"stages_power_meter", // deviceName 
				CapabilityType.CrankRevs,
				CapabilityType.BikePower,
				CapabilityType.FirmwareUpgrade, 
				CapabilityType.FirmwareRevision
			),
	
	CYCLEOPS_POWERCAL(
			"^PowerCal$",
			new CapabilityType [] {
		}
	),
	
	CYCLEOPS_POWERTAP(
			"^powertap$",
			new CapabilityType [] {
		}
	),
	
	KINETIC_IN_RIDE(
			"^InRide by Wahoo$",
			new CapabilityType [] {
		}
	),
	
	MIO_GLOBAL_ALPHA(
			new String [] {
					"^ALPHA$",
					"^MIO GLOBAL$"
			},
			new CapabilityType [] {
		}
	),
	
	/**
	 * Exactly eight digits, such as "Polar RUN 12345678".
	 */
	POLAR_RUN(
			"^Polar RUN [0-9]{8}$",
			CapabilityType.Heartrate
	),
	
	BEETS_BLU(
			"^Beets BLU HRM1$",
			CapabilityType.Heartrate
	),
	
	CATEYE_HR(
			"^CATEYE_HRM$",
			CapabilityType.Heartrate
	),

	CATEYE_CSC(
			"^CATEYE_CSC$",
			new CapabilityType [] {
		}
	),
	
	MI_COACH_HRM(
			"^miCoach HRM$",
			CapabilityType.Heartrate
	),
	
	POWER_BEAM_PRO_BT(
			"^powerbeam$",
			new CapabilityType [] {
		}
	),
	
	PEAR_HRM(
			new String [] {
					"^PEAR V1.7$",
					"^PEAR V3.0$"
			},
			new CapabilityType [] {
		}
	),
	
	/**
	 * Hex digits follow the name directly and must be upper case, such as "Viiiiva1A2B".
	 */
	_4iiiiViiiiva(
			"^Viiiiva[0-9A-F]{4}$",
			new CapabilityType [] {
		}
	),
	
	/**
	 * With no wildcard, the full-match rule accepts only "Scosche BlueSC" itself.
	 */
	SCOSCHE_SPEED_CADENCE(
			"^Scosche BlueSC",
			CapabilityType.CrankRevs,
			CapabilityType.WheelRevs
	),
	
	SCOSCHE_HRM(
			"^Scosche HRM",
			CapabilityType.Heartrate
	),
	
	SLEEP_RATE_HR(
			"^SleepRate BLE v1.2$",
			CapabilityType.Heartrate
	),
	
	SMART_EASE_HR(
			"^Smart Ease HR Strap$",
			CapabilityType.Heartrate
	),
	
	SPREE_FITNESS_MONITOR (
			"^Spree$",
			new CapabilityType [] {
		}
	),
	
	NORDIC_DFU_MODE (
			"^DFU$",
			new CapabilityType [] {
		}
	),
	
	/**
	 * Any other accessory not matched above.
	 */
	UNKNOWN( 
			"",
			new CapabilityType [] {
		}
	);
	
	/**
	 * values() returns a new array on each call, so one copy is kept for the lookups.
	 */
	private final static ProductType [] ALL_TYPES = ProductType.values(); // cache
	
	private final String [] patterns;
	
	/**
	 * Duplicates in the constructor arguments collapse here, and callers only ever receive copies.
	 */
	private final Set<CapabilityType> capabilities;
	
	/**
	 * Called for a product that uses a single pattern and has fixed capabilities. 
	 */
	private ProductType(String pattern, CapabilityType...capabilityTypes) {
		// Wrapped in a one-element array so fromName loops over every constant the same way.
		this.patterns = new String [] { pattern };
		this.capabilities = (new HashSet<CapabilityType>(Arrays.asList(capabilityTypes)));
	}
	
	
	
	
	
	/**
	 * Called where a product can advertise with several pattern and has fixed capabilities. 
	 */
	private ProductType(String [] patterns, CapabilityType...capabilityTypes) {
		this.patterns = patterns;
		this.capabilities = (new HashSet<CapabilityType>(Arrays.asList(capabilityTypes)));
	}
	
	
	
	/**
	 * Capabilities the product supports.
	 */
	public Collection<CapabilityType> getCapabilities() {
		// A new set per call, so callers may modify the result without changing the constant.
		return new HashSet<CapabilityType>(this.capabilities);
	}
	
	
	/**
	 * @return true if the product supports the specified capability
	 */
	public boolean hasCapability(CapabilityType capabilityType) {
		return this.capabilities.contains(capabilityType);
	}
	
	
	/**
	 * Determines product based on name.
	 * @return the matching ProductType, UNKNOWN if no match 
	 */
	public static ProductType fromName(String deviceName) {
		
		if (deviceName==null) return UNKNOWN;
		
		for (ProductType productType : ALL_TYPES) {
			
			// UNKNOWN is skipped here and serves only as the fallback when no other pattern
			// matches.
			if (productType==UNKNOWN) continue;
			
			for (String pattern : productType.patterns) {
				// String.matches compiles the pattern on every call, and the first constant in
				// declaration order whose pattern fits wins.
				if (deviceName.matches(pattern)) {
					return productType;
				}
			}
		}
		
		return UNKNOWN;
	}




	
	

}
