package com.ralrevio.connector.conn.characteristics;

/**
 * The cycling speed and cadence measurement helper. CSCM packets carry crank and wheel
 * revolutions, which CrankWheelRevsHelper turns into the CrankRevs and WheelRevs capabilities.
 */
public class CSCM_Helper extends CrankWheelRevsHelper {

	public CSCM_Helper(CharacteristicHelper.Observer observer) {
		super(observer);
	}

}
