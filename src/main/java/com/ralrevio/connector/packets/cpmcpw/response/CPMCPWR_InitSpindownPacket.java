package com.ralrevio.connector.packets.cpmcpw.response;

/** Response to TRAINER_INIT_SPINDOWN */
public class CPMCPWR_InitSpindownPacket extends CPMCPWR_Packet {

	/**
	 * Holds only the response code.
	 */
	public CPMCPWR_InitSpindownPacket(CPMCPWR_RspCode rspCode) {
		super(Type.CPMCPWR_InitSpindownPacket, rspCode);
	}

	@Override
	public String toString() {
		return "CPMCPWR_InitSpindownPacket [" + getRspCode() + "]";
	}

	// ///////////////////////////////////////////////////////////////////////
	//
	// SEND LOGIC
	//
	// ///////////////////////////////////////////////////////////////////////

	/**
	 * Returns the single opcode byte for starting a spindown on the peripheral.
	 * 
	 * @return the opcode byte
	 */
	public static byte encodeRequest() {
		// Returns the bare opcode byte rather than an array, because this request takes no
		// arguments.
		return CPMCPW_OpCode.TRAINER_INIT_SPINDOWN.getCode();
	}

}
