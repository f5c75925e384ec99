package com.welmevio.spec.event;

import com.welmevio.spec.model.DeviceID;
import com.welmevio.spec.model.TagDataX;
import com.welmevio.spec.model.TagEPC;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public interface TagAlarmEvent extends AlarmEvent {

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
}
