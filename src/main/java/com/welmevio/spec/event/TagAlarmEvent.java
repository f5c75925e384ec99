/*
 * An alarm about a tag: it holds the EPC, set as bytes, hex text or a TagEPC, along with the
 * antenna port and two mux values, and it groups alarms through an id kept in the context map.
 */
package com.welmevio.spec.event;

import com.welmevio.spec.model.DeviceID;
import com.welmevio.spec.model.TagDataX;
import com.welmevio.spec.model.TagEPC;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public interface TagAlarmEvent extends AlarmEvent, MultiEPCEvent {

	int loadEPCAsHexString(byte[] epc);

	void setEPC(byte[] epc);

	void setEPC(TagEPC epc);

	int getAntennaPort();

	void setAntennaPort(int antenna);

	String getDeviceId();

	DeviceID getDeviceIdStatic();

	int exportEPC(OutputStream os) throws IOException;

	int exportEPC(ByteBuffer buffer) throws IOException;

	TagDataX getTag();

	byte[][] getEPCBytes();

	void setEPC(String epc);

	String getEPC();

	int getMux1();

	int getMux2();

	void setMux1(int mux1);

	void setMux2(int mux2);

	int getEPCLength();

	/**
	 * This is false when no EPC has been loaded, that is, when the EPC length is zero.
	 */
	default boolean containsEPC() {
		return getEPCLength() > 0;
	}

	/** The alarm this event belongs to; events of one bulk alarm share it. Defaults to the event time. */
	default long getAlarmID() {
		Object id = getContext().get("ALARM_ID");
		// The stored value is cast to Long, which is the type setAlarmID stores; when no id has
		// been set, the event's own timestamp is returned instead.
		return id != null ? (Long) id : getTimeStamp();
	}

	default void setAlarmID(long id) {
		getContext().put("ALARM_ID", id);
	}
}
