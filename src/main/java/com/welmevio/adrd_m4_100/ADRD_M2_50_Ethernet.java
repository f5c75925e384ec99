package com.welmevio.adrd_m4_100;

import com.welmevio.lantronix.LantronixUtil;
import com.thingmagic.ReaderException;
import com.thingmagic.SerialTransport;

/**
 * The ThingMagic module (M6e Micro) of an ADRD-M2-50 board, reached through the board's Lantronix
 * bridge (an XPort). The board has no MCU on the line: buzzer and GPIO are the module's lines.
 */
public class ADRD_M2_50_Ethernet extends WelmevioSerialReader {

	protected final EthernetToSerialTransport ethernet;

	public ADRD_M2_50_Ethernet(String address) throws ReaderException {
		this(address, new ADRD_LantronixConfig(LantronixUtil.Devices.XPORT, null, false, 15000L));
	}

	public ADRD_M2_50_Ethernet(String address, ADRD_LantronixConfig lantronix) throws ReaderException {
		super("tmr://" + address);
		ethernet = new EthernetToSerialTransport(address, lantronix);
	}

	@Override
	public SerialTransport getSerialTransport() {
		return ethernet;
	}

	@Override
	public void connect() throws ReaderException {
		ethernet.open();
		super.connect();
	}

	@Override
	public void destroy() {
		super.destroy();
		ethernet.shutdown();
	}

	/** The host side follows the module's rate: the bridge's serial side too. */
	@Override
	public synchronized void setSerialBaudRate(int rate) throws ReaderException {
		super.setSerialBaudRate(rate);
		ethernet.setBaudRate(rate);
	}
}
