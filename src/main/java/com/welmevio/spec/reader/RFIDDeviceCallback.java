package com.welmevio.spec.reader;

public interface RFIDDeviceCallback {
	public interface Event {
		public enum EventType {
		}
	}
}
