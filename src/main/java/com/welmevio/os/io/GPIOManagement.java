package com.welmevio.os.io;

import com.welmevio.util.CyclicArrayLong;

import java.util.Map;
import java.util.concurrent.ScheduledFuture;

/**
 * The GPIO lines, ADC pins, PWM lines and digital potentiometers of a board. Lines are numbered
 * from 1; listeners receive the GPI edges and the ADC measures.
 */
public interface GPIOManagement {

	/** Digital potentiometer chips the board may carry. */
	public static enum Potentiometer {
		MCP4013
	}

	String getID();

	boolean init();

	void shutdown();

	void registerListener(IOListener listener);

	boolean removeListener(IOListener listener);

	void putSetting(int id, Object value);

	Object getSetting(int id);

	int getGPONumber();

	int getGPINumber();

	void setGPO(int number, boolean high) throws Exception;

	boolean getGPI(int number) throws Exception;

	/** The GPI levels as a bit mask, line n at bit n-1. */
	int getGPIState() throws Exception;

	/** Edge words of the last GPI changes: millis since getGPIHistoryStart, rising and falling flags. */
	CyclicArrayLong getGPIHistory();

	long getGPIHistoryStart();

	boolean isGPIOLine(int number, boolean out);

	String getGPIOPinName(int number, boolean out);

	int getGPIOPinNumber(String name, boolean out);

	void disableGPIO(int number, boolean out, boolean disable);

	float getADvalue(int line) throws Exception;

	Map<Integer, Float> getAllADvalue() throws Exception;

	/** Puts the measure of every ADC pin into the map, by line. */
	void loadAllADvalue(Map<Integer, Float> values) throws Exception;

	ScheduledFuture<?> startPWM(int line, PWMOptions options) throws Exception;

	void stopPWM(int line) throws Exception;

	void potientiometer(Potentiometer p, int number, int position) throws Exception;

	/** The handlers of the I/O class, by id; null when there are none. */
	Map<String, IOHandler> getHandlers(Class ioClass);
}
