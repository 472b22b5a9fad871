/*
 * Holds the temperature value from a read-temperature response and supplies the opcode byte that
 * requests it.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.connector.util.Convert;

public class CPMCPWR_ReadTemperaturePacket extends CPMCPWR_Packet {

  private final int temperature;

	public CPMCPWR_ReadTemperaturePacket(CPMCPWR_RspCode rspCode, byte[] data) {
		super(Type.CPMCPWR_ReadTemperaturePacket, rspCode);

		// One byte at offset 3, read even when the response code is not SUCCESS, so data needs at
		// least 4 bytes.
		temperature = Convert.decode1Byte(data[WCPMCP_RESPONSE_PARAMS_OFFSET + 0]);
	}

	public int getTemperature() {
		return temperature;
	}

  @Override
  public String toString() {
    return "CPMCPWR_ReadTemperaturePacket [temperature=" + temperature + ", getResponseCode()=" + getRspCode() + "]";
  }
  
	// ///////////////////////////////////////////////////////////////////////
	//
	// SEND LOGIC
	//
	// ///////////////////////////////////////////////////////////////////////
	
	public static byte encodeRequest() {
		return CPMCPW_OpCode.READ_TEMPERATURE.getCode();
	}

}
