package com.welmevio.os;

import com.welmevio.framework.spec.monitor.Monitorable;
import com.welmevio.os.io.IOHandler;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Management of the host operating system: time zone, date, reboot, commands and I/O handlers.
 */
public interface OSManagement extends Monitorable {

	void reboot();

	void setOSTimeZoneFromRegion(String timezoneZone) throws OSException, IOException;

	String getOSTimeZoneRFC822() throws OSException, IOException;

	String getOSTimeZoneTZ(boolean onlyCanonical) throws OSException, IOException;

	int getOSTimeZoneRawOffset();

	List<String> getOSTimeZones() throws OSException;

	/** The I/O handlers registered for the class, keyed by id; null when none. */
	Map<String, IOHandler> getHandlers(Class ioClass);

	/** Runs the command configured under com.welmevio.os.command.&lt;commandID&gt;. */
	String executeCommand(String commandID) throws IOException;

	OSService getOSService(String name);
}
