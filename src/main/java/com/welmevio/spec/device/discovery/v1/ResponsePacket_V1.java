package com.welmevio.spec.device.discovery.v1;

import java.io.ByteArrayOutputStream;

import com.welmevio.spec.device.discovery.ProtocolException;
import com.welmevio.util.net.NetworkSettings;

import net.ihg.util.GenericVersion;

/**
 * Discovery answer of an agent, version 1 of the protocol: magic "ADVN", protocol major and
 * minor, packet type 2, status (0: accepted), MAC address (6 bytes), IPv4 address and gateway
 * (4 bytes each, zeros without gateway), network type (ordinal), then the agent version and
 * revision as length-prefixed UTF-8 strings.
 */
public class ResponsePacket_V1 {

	private byte status;
	private byte[] macAddress = new byte[6];
	private byte[] address = new byte[4];
	private byte[] gateway = new byte[4];
	private NetworkSettings.Type type = NetworkSettings.Type.UNKNOWN;
	private GenericVersion version;

	public ResponsePacket_V1() {
	}

	/** Reads an answer from the bytes received (the packet may be followed by unused bytes). */
	public ResponsePacket_V1(byte[] data) throws ProtocolException {
		PacketReader r = new PacketReader(data, 0, data.length, RequestPacket_V1.TYPE_RESPONSE);
		status = r.readByte();
		macAddress = r.readBytes(6);
		address = r.readBytes(4);
		gateway = r.readBytes(4);
		int t = r.readByte() & 0xFF;
		NetworkSettings.Type[] types = NetworkSettings.Type.values();
		type = t < types.length ? types[t] : NetworkSettings.Type.UNKNOWN;
		version = r.readVersion();
	}

	public byte getStatus() {
		return status;
	}

	public void setStatus(byte status) {
		this.status = status;
	}

	public byte[] getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(byte[] mac) {
		this.macAddress = fixed(mac, 6);
	}

	public byte[] getAddress() {
		return address;
	}

	public void setAddress(byte[] address) {
		this.address = fixed(address, 4);
	}

	public void setGateway(byte[] gateway) {
		this.gateway = fixed(gateway, 4);
	}

	public void setType(NetworkSettings.Type type) {
		this.type = type != null ? type : NetworkSettings.Type.UNKNOWN;
	}

	public GenericVersion getVersion() {
		return version;
	}

	public void setVersion(GenericVersion version) {
		this.version = version;
	}

	public byte[] getBytes() throws ProtocolException {
		ByteArrayOutputStream out = PacketReader.header(RequestPacket_V1.TYPE_RESPONSE);
		out.write(status);
		out.write(macAddress, 0, 6);
		out.write(address, 0, 4);
		out.write(gateway, 0, 4);
		out.write(type.ordinal());
		PacketReader.writeVersion(out, version);
		return out.toByteArray();
	}

	private static byte[] fixed(byte[] b, int length) {
		byte[] r = new byte[length];
		if (b != null) System.arraycopy(b, 0, r, 0, Math.min(length, b.length));
		return r;
	}
}
