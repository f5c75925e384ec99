package com.welmevio.impinj.indy.pck;

/**
 * A packet from the Indy chip: an 8-byte header (version 1, flags, type and payload length in
 * 32-bit words, both little endian, 2 reserved bytes), then the payload.
 */
public class IndyPacket {

	public static final int HEADER_LENGTH = 8;

	public enum Type {
		RFID_PACKET_TYPE_COMMAND_BEGIN(0x0000),
		RFID_PACKET_TYPE_COMMAND_END(0x0001),
		RFID_PACKET_TYPE_18K6C_INVENTORY(0x0005),
		RFID_PACKET_TYPE_CARRIER_INFO(0x0007),
		UNKNOWN(-1);

		private final int code;

		Type(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		public static Type fromCode(int code) {
			for (Type t : values())
				if (t.code == code)
					return t;
			return UNKNOWN;
		}
	}

	/** The whole packet, header included. */
	public final byte[] data;

	protected IndyPacket(byte[] data) {
		this.data = data;
	}

	/** The packet of its type's class. */
	public static IndyPacket create(byte[] data) {
		switch (typeOf(data)) {
		case RFID_PACKET_TYPE_18K6C_INVENTORY:
			return new IndyRFID_18K6C_INVENTORY(data);
		case RFID_PACKET_TYPE_CARRIER_INFO:
			return new IndyRFID_CARRIER_INFO(data);
		default:
			return new IndyPacket(data);
		}
	}

	private static Type typeOf(byte[] data) {
		return Type.fromCode(u16(data, 2));
	}

	/** Payload bytes the header announces. */
	public static int payloadLength(byte[] header) {
		return u16(header, 4) * 4;
	}

	public Type getType() {
		return typeOf(data);
	}

	public int getLength() {
		return data.length;
	}

	/** The 32-bit little-endian word at the payload offset. */
	public int getInt(int offset) {
		int i = HEADER_LENGTH + offset;
		return (data[i] & 0xFF) | (data[i + 1] & 0xFF) << 8 | (data[i + 2] & 0xFF) << 16 | (data[i + 3] & 0xFF) << 24;
	}

	protected static int u16(byte[] b, int i) {
		return (b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8;
	}
}
