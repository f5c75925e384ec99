package com.welmevio.spec.event;

public interface GPIEvent extends DeviceEvent {

	boolean isLowToHigh();

	boolean isHighToLow();

	int getLine();

	int getPulseDuration();

	void setLowToHigh(boolean high);

	void setLine(int line);

	void setPulseDuration(int duration);
}
