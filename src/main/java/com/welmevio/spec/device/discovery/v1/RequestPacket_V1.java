package com.welmevio.spec.device.discovery.v1;

import java.io.ByteArrayOutputStream;

import com.welmevio.spec.device.discovery.ProtocolException;

import net.ihg.util.GenericVersion;

/**
 * Discovery request of AdvanNetLib clients, version 1 of the protocol: magic "ADVN", protocol
 * major and minor, packet type 1, then the library version and revision as length-prefixed
 * UTF-8 strings.
 */
public class RequestPacket_V1 {

	static final byte[] MAGIC = new byte[] { 'A', 'D', 'V', 'N' };
	static final int PROTOCOL_MAJOR = 1;
	static final int PROTOCOL_MINOR = 0;
	static final int TYPE_REQUEST = 1;
	static final int TYPE_RESPONSE = 2;

	private int protocolMajor = PROTOCOL_MAJOR;
	private int protocolMinor = PROTOCOL_MINOR;
	private GenericVersion advanNetLibVersion;

	public RequestPacket_V1() {
	}

	/** Reads a request from the bytes received. */
	public RequestPacket_V1(byte[] data, int offset, int length) throws ProtocolException {
		PacketReader r = new PacketReader(data, offset, length, TYPE_REQUEST);
		protocolMajor = r.major;
		protocolMinor = r.minor;
		advanNetLibVersion = r.readVersion();
	}

	public int getProcotolMajor() {
		return protocolMajor;
	}

	public int getProcotolMinor() {
		return protocolMinor;
	}

	public GenericVersion getAdvanNetLibVersion() {
		return advanNetLibVersion;
	}

	public void setAdvanNetLibVersion(GenericVersion version) {
		this.advanNetLibVersion = version;
	}

	public byte[] getBytes() throws ProtocolException {
		ByteArrayOutputStream out = PacketReader.header(TYPE_REQUEST);
		PacketReader.writeVersion(out, advanNetLibVersion);
		return out.toByteArray();
	}
}
