/*
 * Holds the outcome of one discovery request as two codes from the same enum, one for BTLE and one
 * for ANT, each fixed at construction. A caller can tell apart success, not requested, unsupported
 * or disabled hardware, a discovery already running, and failure for each radio separately.
 */
package com.ralrevio.connector.listeners.discovery;

public class DiscoveryResult {

	public enum DiscoveryResultCode {
		SUCCESS, NOT_REQUESTED, HARDWARE_NOT_SUPPORTED, DISCOVERY_ALREADY_IN_PROGRESS, HARDWARE_NOT_ENABLED, FAILED
	}

	private final DiscoveryResultCode btleDiscoveryResultCode;
	private final DiscoveryResultCode antDiscoveryResultCode;

	public DiscoveryResult(DiscoveryResultCode btleDiscoveryResultCode, DiscoveryResultCode antDiscoveryResultCode) {
		this.btleDiscoveryResultCode = btleDiscoveryResultCode;
		this.antDiscoveryResultCode = antDiscoveryResultCode;
	}

	public DiscoveryResultCode getBtleDiscoveryResultCode() {
		return btleDiscoveryResultCode;
	}

	public DiscoveryResultCode getAntDiscoveryResultCode() {
		return antDiscoveryResultCode;
	}

}
