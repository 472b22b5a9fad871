/*
 * Decodes the trainer read-mode response into a BikeTrainerMode and provides the single opcode
 * byte that requests it.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.connector.capabilities.BikeTrainer;
import com.ralrevio.connector.util.Convert;

/** Response to TRAINER_READ_MODE */
public class CPMCPWR_ReadModePacket extends CPMCPWR_Packet {

  private final BikeTrainer.BikeTrainerMode bikeTrainerMode;
  
  public CPMCPWR_ReadModePacket(CPMCPWR_RspCode rspCode, byte[] data) {
    super(Type.CPMCPWR_ReadModePacket, rspCode);
    
    // The mode byte at offset 3 is read whatever the response code is, so data must hold at least
    // 4 bytes.
    final int mode = Convert.decode1Byte(data[WCPMCP_RESPONSE_PARAMS_OFFSET + 0]);
            
    // Unknown mode values leave the mode null
    BikeTrainer.BikeTrainerMode tmp = null; 
    // Codes 0 to 5 map in order to NONE, STANDARD, ERG, SIM, RESISTANCE and FTP. For example 2
    // gives ERG, while 6 matches no case and getBikeTrainerMode returns null.
    switch (mode) {
    case 0:
      tmp = BikeTrainer.BikeTrainerMode.NONE;
      break;
    case 1:
      tmp = BikeTrainer.BikeTrainerMode.STANDARD;
      break;
    case 2:
      tmp = BikeTrainer.BikeTrainerMode.ERG;
      break;
    case 3:
      tmp = BikeTrainer.BikeTrainerMode.SIM;
      break;
    case 4:
      tmp = BikeTrainer.BikeTrainerMode.RESISTANCE;
      break;
    case 5:
      tmp = BikeTrainer.BikeTrainerMode.FTP;
      break;
    }
    
    bikeTrainerMode = tmp;
	}

	public BikeTrainer.BikeTrainerMode getBikeTrainerMode() {
		return bikeTrainerMode;
	}

	@Override
	public String toString() {
		return "CPMCPWR_ReadModePacket [bikeTrainerMode=" + bikeTrainerMode + ", getResponseCode()=" + getRspCode() + "]";
	}

	// ///////////////////////////////////////////////////////////////////////
	//
	// SEND LOGIC
	//
	// ///////////////////////////////////////////////////////////////////////

	public static byte encodeRequest() {
		return CPMCPW_OpCode.TRAINER_READ_MODE.getCode();
	}

}
