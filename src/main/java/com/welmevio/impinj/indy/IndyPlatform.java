package com.welmevio.impinj.indy;

import com.welmevio.impinj.indy.pck.IndyPacket;
import com.welmevio.spec.device.DeviceSpec;

/**
 * An Impinj Indy reader chip as the host drives it: firmware (MAC) and OEM registers, RF
 * commands, and the packets the chip sends back (command end, tag reads, carrier info).
 */
public interface IndyPlatform {

	/** Gets every packet the chip sends, and the errors it reports. */
	public interface IndyPacketListener {
		void notify(IndyPacket packet);

		void notifyError(IndyException ex);
	}

	/** Gets every frame sent (tx) and received. */
	public interface IndyTransportListener {
		void notify(byte[] data, boolean tx);
	}

	void registerListener(IndyPacketListener listener);

	void registerTransportListener(IndyTransportListener listener);

	void setTransport(IndySerialTransport transport);

	/** Starts talking to the chip: ends any command left running and checks that it answers. */
	void initialize() throws IndyException;

	DeviceSpec.FirmwareVersion getFirmwareVersion() throws IndyException;

	IndyPlatformInfo getInfo() throws IndyException;

	byte[] getSerial() throws IndyException;

	int readFWRegister(int address) throws IndyException;

	void writeFWRegister(int address, int value) throws IndyException;

	void writeOEMRegister(int address, int value) throws IndyException;

	/** Starts the inventory; the tags come as packets until cancelRF. */
	void startRF() throws IndyException;

	/** Ends the running command; with reset the chip is restarted instead. */
	void cancelRF(boolean reset) throws IndyException;

	/** Stops listening and closes the transport. */
	void destroy() throws IndyException;
}
