/*
 * Turns tag reads and device events into template-driven output, written either to an OutputStream
 * or into a ByteBuffer. Templates are read once from a class-path directory and filed in a map
 * under the event type named by each file. Every encode call first runs loadTemplates, then picks
 * a template and passes export a lambda. For each placeholder index, that lambda writes the
 * matching field and returns the number of bytes it wrote. Events with no matching template fall
 * back to messages built by AdvanNetEventUtil and serialized with MessageUtil. The template map,
 * the loaded flag and the static decodedx are shared by every call.
 */
package com.welmevio.impl.encoder;

import static com.welmevio.spec.protocol.LibTransport1_0.APPLICATION_XML_BYTES;
import static com.welmevio.spec.protocol.LibTransport1_0.CONTENT_LENGTH_BYTES;
import static com.welmevio.spec.protocol.LibTransport1_0.CONTENT_TYPE_BYTES;
import static com.welmevio.spec.protocol.LibTransport1_0.HEADER_BYTES;
import static com.welmevio.spec.protocol.LibTransport1_0.VERSION_1_1_BYTES;
import static com.welmevio.util.AdvanNetEventUtil.getEnumForString;
import static com.welmevio.util.AntennaUtil.getAntenna;
import static com.welmevio.util.ByteUtil.exportAsASCII;
import static com.welmevio.util.DeviceUtil.getDeviceByID;
import static com.welmevio.util.TagUtil.loadDecodedX;
import static net.ihg.util.StreamUtil.readStream;
import static net.ihg.util.StringUtil.CRLF_BYTES;
import static net.ihg.util.StringUtil.getFirstPart;

import com.welmevio.framework.spec.event.EventBaseType;
import com.welmevio.framework.spec.event.SystemEvent.SystemEventType;
import com.welmevio.framework.spec.template.TemplateInstance;
import com.welmevio.framework.spec.template.TemplateManager;
import com.welmevio.impl.model.DefaultTagDataX;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.encoder.AdvanNetEncoderException;
import com.welmevio.spec.epc.EPCDecodedX;
import com.welmevio.spec.epc.EPCManager;
import com.welmevio.spec.epc.TagEncoding;
import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.spec.event.DeviceEvent.EventType;
import com.welmevio.spec.event.DirectionEvent;
import com.welmevio.spec.event.GPIEvent;
import com.welmevio.spec.event.TagAlarmEvent;
import com.welmevio.spec.model.Antenna;
import com.welmevio.spec.model.Location;
import com.welmevio.spec.model.TagDataX;
import com.welmevio.spec.model.TagDataXBuilder;
import com.welmevio.util.AdvanNetEventUtil;
import com.welmevio.util.AdvanNetUtil;
import com.welmevio.util.ByteUtil;
import com.welmevio.util.DeviceUtil;
import com.welmevio.util.MessageUtil;
import com.welmevio.util.TagUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.ihg.framework.message.Message;
import net.ihg.framework.message.MessageException;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.log.ClassLog;
import net.ihg.util.xmap.XMapDumpException;

/**
 * This class encodes an AdvanNet 2.3 XML object.
 */
public class XMLEncoderAdvanNet2_3 extends AbstractEncoder {

	private static final ClassLog log = ClassLog.getClassLog("[ADVANNET_2_3_ENCODER]");
	/**
	 * Fixed fragments that open and close a location element whose class is LOCATION_DEFINITION;
	 * getBytes uses the platform default charset.
	 */
	private static final byte[] LOC_START = "<location><class>LOCATION_DEFINITION</class><loc>".getBytes();
	private static final byte[] LOC_END = "</loc></location>".getBytes();
	/**
	 * Filled by loadTemplate during the single loadTemplates pass and only read by the encode
	 * methods afterwards; each event type maps to at most one template.
	 */
	private Map<EventBaseType, TemplateInstance<?>> templates = new HashMap<>();
	/**
	 * Class-path directory scanned for template files; onInit takes it from the configuration key
	 * "path", and main assigns it directly.
	 */
	private String path;
	/**
	 * When true, each template that maps to a valid event type is logged as it loads.
	 */
	private boolean debug;

	/**
	 * Set only after a scan finishes without an IOException, so a failed scan is retried on the
	 * next encode; a URISyntaxException still sets it.
	 */
	private boolean loaded = false;

	@Override
	public void onInit() {
		// Runs the parent setup before reading this encoder's own keys, and must run before the
		// first encode because loadTemplates resolves path.
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		debug = ch.getBoolean("debug", false);
		path = ch.getString("path", "META-INF/z0t");
	}

	/**
	 * Resolves path to a URI through this class's loader and opens it as a directory, either
	 * inside a jar or on disk. Every regular file directly inside that directory is handed to
	 * loadTemplate. The count logged at the end includes files whose names matched no event type.
	 */
	private void loadTemplates() throws IOException {
		if (loaded)
			return;
		int counter = 0;
		try {
			// If path is not on the class path, getResource returns null and this line throws a
			// NullPointerException, so loaded stays false.
			URI uri = this.getClass().getClassLoader().getResource(path).toURI();
			Path myPath;
			// A jar: URI can only be turned into a Path through a zip file system. getFileSystem
			// throws FileSystemNotFoundException until one is created, so the first call creates
			// it and later calls reuse it.
			if (uri.getScheme().equals("jar")) {
				FileSystem fileSystem = null;
				try {
					fileSystem = FileSystems.getFileSystem(uri);
				} catch (FileSystemNotFoundException e) {
					// FileSystem with that URI does not exist, create one
					fileSystem = FileSystems.newFileSystem(uri, Collections.<String, Object>emptyMap());
				}
				if (fileSystem != null)
					myPath = fileSystem.getPath(path);
				else {
					// fileSystem is null
					// it looks like this does not happen because right after it's asigned a not null value
					log.warn("Cannot create FileSystem: " + uri.toURL());
					myPath = fileSystem.getPath(path);
				}
			} else {
				// An exploded directory (file: scheme) maps straight to a default-file-system
				// Path.
				myPath = Paths.get(uri);
			}
			// Depth 1 visits the directory itself plus its direct entries; the isRegularFile check
			// below drops the directory and any subdirectories.
			Stream<Path> walk = Files.walk(myPath, 1);
			try {
				for (Iterator<Path> it = walk.iterator(); it.hasNext();) {
					Path p = it.next();
					if (Files.isRegularFile(p)) {
						// Only the file name, not the full path, reaches loadTemplate, because the
						// event type is taken from the name.
						loadTemplate(p.getFileName().toString(), Files.newInputStream(p, StandardOpenOption.READ));
						counter++;
					}
				}
			} finally {
				// Closing the walk stream releases the open directory handle even when
				// loadTemplate throws partway through.
				if (walk != null)
					walk.close();
			}
		} catch (URISyntaxException e1) {
			// The exception is only printed. Because loaded still becomes true, the directory is
			// never scanned again, and a later TAG_READ encode throws AdvanNetEncoderException
			// when the template is missing.
			e1.printStackTrace();
		}
		loaded = true;
		log.info("Loaded " + counter + " templates from " + path);
	}

	/**
	 * Reads the whole stream into bytes and loads them into a new TemplateInstance from the global
	 * manager. It then keys that instance by the event type found in the file name.
	 */
	private void loadTemplate(String name, InputStream in) {
		byte[] template = readStream(in);
		TemplateInstance<?> t = TemplateManager.GLOBAL.getInstance();
		t.load(template);
		String typeInName = getFirstPart(name, ".");
		// The text getFirstPart takes from the name, using "." as the separator, is looked up
		// among the EventType and SystemEventType constants; main shows "TAG_READ" and
		// "SYSTEM_HW_OTHER_ERROR" resolving this way.
		EventBaseType type = getEnumForString(typeInName, EventType.class, SystemEventType.class);
		// A name with no matching constant is only logged; the parsed template is dropped, though
		// loadTemplates still counts it.
		if (type == null)
			log.error("Template defined in " + name + " does not have a valid EventBaseType type.");
		else {
			// Two files that resolve to the same type overwrite each other, and the one visited
			// later in the walk is kept.
			templates.put(type, t);
			if (debug)
				log.info("Loaded template defined in file " + name + " successfuly.");
		}
	}

	/**
	 * Delegates to ClassLoader.getResourceAsStream, which returns null when the resource is
	 * absent.
	 */
	private InputStream getResourceAsStream(String resource, ClassLoader loader) {
		return loader.getResourceAsStream(resource);
	}

	/**
	 * The thread's context loader can differ from the loader of this class that loadTemplates
	 * uses.
	 */
	private ClassLoader getContextClassLoader() {
		return Thread.currentThread().getContextClassLoader();
	}

	/**
	 * Encodes a tag read with the TAG_READ template and returns what export returns. When no
	 * TAG_READ template is loaded, it throws AdvanNetEncoderException with no message.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public int encode(TagDataX data, OutputStream os) throws IOException, AdvanNetEncoderException {
		loadTemplates();
		TemplateInstance<TagDataX> ti = (TemplateInstance<TagDataX>) templates.get(EventType.TAG_READ);
		if (ti == null)
			throw new AdvanNetEncoderException();
		else {
			// The lambda receives a placeholder index, the object given to export (here data) and
			// the output stream. Each branch writes one field and returns the byte count it wrote.
			return ti.export((index, obj, outStream) -> {
				TagDataX exportable = (TagDataX) obj;
				// This lookup runs for every placeholder and sits outside the try, so a failure
				// here is not replaced by '?' and escapes the lambda.
				Device device = getDeviceByID(data.getDeviceID());
				try {
					// 0: TIMESTAMP
					if (index == 0 || index == 6 || index == 9) {
						return exportAsASCII(exportable.getTimestamp(), outStream);
					} else
					// 1: AdvanNetID
					if (index == 1) {
						// The ID bytes are written raw, and their array length is the count
						// returned.
						byte[] advannetid = AdvanNetUtil.getStatus().getIDBytes();
						outStream.write(advannetid);
						return advannetid.length;
					} else
					// 2: Reader ID
					// 3: REARER
					// 7: location.deviceID
					if (index == 2 || index == 3 || index == 7) {
						return exportable.getDeviceID().export(outStream);
					} else
					// 4: EPC
					// 8: location.epc
					if (index == 4 || index == 8) {
						return exportable.getEPC().exportAsHexByteArray(outStream);
					} else
					// 5: SKU
					if (index == 5) {
						// Try to load the decodedx.
						if (loadDecodedX(data, device, decodedx)) {
							// Each fragment's length is added right after it is written, so the
							// total equals the bytes emitted. For example, a 5-byte type adds 6 +
							// 5 + 7 = 18 through the type open tag, the value and the close tag.
							int counter = 0;
							// Output decodedx
							outStream.write(DECODED_CLASS);
							counter += DECODED_CLASS.length;
							// Type
							outStream.write(DECODED_TYPE_OPEN);
							counter += DECODED_TYPE_OPEN.length;
							// The type is turned into bytes twice with the same default charset,
							// so the written length and the counted length agree.
							outStream.write(decodedx.getType().getBytes());
							counter += decodedx.getType().getBytes().length;
							outStream.write(DECODED_TYPE_CLOSE);
							counter += DECODED_TYPE_CLOSE.length;
							// SKU
							outStream.write(DECODED_SKU_OPEN);
							counter += DECODED_SKU_OPEN.length;
							outStream.write(decodedx.getSKU());
							counter += decodedx.getSKU().length;
							outStream.write(DECODED_SKU_CLOSE);
							counter += DECODED_SKU_CLOSE.length;
							// URI
							outStream.write(DECODED_URI_OPEN);
							counter += DECODED_URI_OPEN.length;
							outStream.write(decodedx.getURI());
							counter += decodedx.getURI().length;
							outStream.write(DECODED_URI_CLOSE);
							counter += DECODED_URI_CLOSE.length;
							// Serial
							outStream.write(DECODED_SERIAL_OPEN);
							counter += DECODED_SERIAL_OPEN.length;
							// exportAsASCII reports the number of digit bytes it wrote, so the
							// serial is counted by its return value rather than by a known array
							// length.
							counter += exportAsASCII(decodedx.getSerial(), outStream);
							outStream.write(DECODED_SERIAL_CLOSE);
							counter += DECODED_SERIAL_CLOSE.length;
							return counter;
						} else {
							return 0;
						}
					} else
					// 10: RSSI
					if (index == 10) {
						return exportAsASCII(exportable.getRssi(), outStream);
					} else
					// 11: Phase
					if (index == 11) {
						return exportAsASCII(exportable.getPhase(), outStream);
					} else
					// 12: Antenna
					if (index == 12) {
						return exportAsASCII(exportable.getAntenna(), outStream);
					} else
					// 13: MUX1
					if (index == 13) {
						return exportAsASCII(exportable.getMux1(), outStream);
					} else
					// 14: MUX2
					if (index == 14) {
						return exportAsASCII(exportable.getMux2(), outStream);
					} else
					// 15: FREQ
					if (index == 15) {
						return exportAsASCII(exportable.getFreq(), outStream);
					} else
					// 16: GPI
					if (index == 16) {
						// Only the four low GPI bits are written, bit 0 first. For example, a GPI
						// value of 5 (binary 0101) gives "{1:0:1:0}". Higher bits are ignored.
						outStream.write('{');
						outStream.write(((exportable.getGPI() & 1) > 0 ? '1' : '0'));
						outStream.write(':');
						outStream.write(((exportable.getGPI() & 2) > 0 ? '1' : '0'));
						outStream.write(':');
						outStream.write(((exportable.getGPI() & 4) > 0 ? '1' : '0'));
						outStream.write(':');
						outStream.write(((exportable.getGPI() & 8) > 0 ? '1' : '0'));
						outStream.write('}');
						// The length is always 9: two braces, four digits and three colons.
						return 9;
					} else
					// 17: RURead
					if (index == 17) {
						return exportAsASCII(exportable.getReadCount(), outStream);
					} else
					// 18: If Sync
					if (index == 18) {
						// In synchronous read mode the global location storage is asked for this
						// tag's location, and its raw bytes are written. Asynchronous mode, or no
						// stored location, yields an empty placeholder.
						if (!device.getReadMode().isAsynch()) {
							Location location = AdvanNetManager.getGlobal().getLocStorage().getLocation(data);
							if (location != null) {
								byte[] loc = location.getLocBytes();
								outStream.write(loc);
								return loc.length;
							}
						}
						return 0;
					} else
					// 19: If Sync
					if (index == 19) {
						// If on Sync mode, print timestamp.
						if (device.getReadMode().isAsynch()) {
							// The location timestamp is written only in synchronous mode and only
							// when the storage holds a location for this tag.
							return 0;
						} else {
							Location location = AdvanNetManager.getGlobal().getLocStorage().getLocation(data);
							if (location == null) {
								return 0;
							} else {
								return exportAsASCII(location.getTimestamp(), outStream);
							}
						}
					}
				} catch (Exception e) {
					// Any exception in a branch is printed, and control falls through to the '?'
					// marker below.
					e.printStackTrace();
				}
				// Indexes with no branch (20 and above, or negative) and failed branches both
				// produce a '?' marker.
				return exportAsASCII('?', outStream);
			}, data, os);
		}
	}

	/**
	 * Same field mapping as the OutputStream overload, written into the ByteBuffer with put,
	 * except for index 18. Here the device lookup sits inside the try, so a failure there also
	 * yields '?'.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public int encode(TagDataX data, ByteBuffer buffer) throws IOException, AdvanNetEncoderException {
		loadTemplates();
		TemplateInstance<TagDataX> ti = (TemplateInstance<TagDataX>) templates.get(EventType.TAG_READ);
		if (ti == null)
			throw new AdvanNetEncoderException();
		else {
			return ti.export((index, obj, outStream) -> {
				TagDataX exportable = (TagDataX) obj;
				try {
					Device device = getDeviceByID(data.getDeviceID());
					// 0: TIMESTAMP
					if (index == 0 || index == 6 || index == 9) {
						return exportAsASCII(exportable.getTimestamp(), outStream);
					} else
					// 1: AdvanNetID
					if (index == 1) {
						byte[] advannetid = AdvanNetUtil.getStatus().getIDBytes();
						// ByteBuffer.put throws BufferOverflowException when the remaining space
						// is too small. That is caught below like any other exception.
						outStream.put(advannetid);
						return advannetid.length;
					} else
					// 2: Reader ID
					// 3: REARER
					// 7: location.deviceID
					if (index == 2 || index == 3 || index == 7) {
						return exportable.getDeviceID().export(outStream);
					} else
					// 4: EPC
					// 8: location.epc
					if (index == 4 || index == 8) {
						return exportable.getEPC().exportAsHexByteArray(outStream);
					} else
					// 5: SKU
					if (index == 5) {
						// Try to load the decodedx.
						if (loadDecodedX(data, device, decodedx)) {
							// Counts the same fragments as the stream version, so the return value
							// equals the bytes put into the buffer.
							int counter = 0;
							// Output decodedx
							outStream.put(DECODED_CLASS);
							counter += DECODED_CLASS.length;
							// Type
							outStream.put(DECODED_TYPE_OPEN);
							counter += DECODED_TYPE_OPEN.length;
							outStream.put(decodedx.getType().getBytes());
							counter += decodedx.getType().getBytes().length;
							outStream.put(DECODED_TYPE_CLOSE);
							counter += DECODED_TYPE_CLOSE.length;
							// SKU
							outStream.put(DECODED_SKU_OPEN);
							counter += DECODED_SKU_OPEN.length;
							outStream.put(decodedx.getSKU());
							counter += decodedx.getSKU().length;
							outStream.put(DECODED_SKU_CLOSE);
							counter += DECODED_SKU_CLOSE.length;
							// URI
							outStream.put(DECODED_URI_OPEN);
							counter += DECODED_URI_OPEN.length;
							outStream.put(decodedx.getURI());
							counter += decodedx.getURI().length;
							outStream.put(DECODED_URI_CLOSE);
							counter += DECODED_URI_CLOSE.length;
							// Serial
							outStream.put(DECODED_SERIAL_OPEN);
							counter += DECODED_SERIAL_OPEN.length;
							counter += exportAsASCII(decodedx.getSerial(), outStream);
							outStream.put(DECODED_SERIAL_CLOSE);
							counter += DECODED_SERIAL_CLOSE.length;

							return counter;
						}
						return 0;
					} else
					// 10: RSSI
					if (index == 10) {
						return exportAsASCII(exportable.getRssi(), outStream);
					} else
					// 11: Phase
					if (index == 11) {
						return exportAsASCII(exportable.getPhase(), outStream);
					} else
					// 12: Antenna
					if (index == 12) {
						return exportAsASCII(exportable.getAntenna(), outStream);
					} else
					// 13: MUX1
					if (index == 13) {
						return exportAsASCII(exportable.getMux1(), outStream);
					} else
					// 14: MUX2
					if (index == 14) {
						return exportAsASCII(exportable.getMux2(), outStream);
					} else
					// 15: FREQ
					if (index == 15) {
						return exportAsASCII(exportable.getFreq(), outStream);
					} else
					// 16: GPI
					if (index == 16) {
						// The same nine-byte "{b0:b1:b2:b3}" layout as the stream version; each
						// character is cast to byte because put takes bytes.
						outStream.put((byte) '{');
						outStream.put(((exportable.getGPI() & 1) > 0 ? (byte) '1' : (byte) '0'));
						outStream.put((byte) ':');
						outStream.put(((exportable.getGPI() & 2) > 0 ? (byte) '1' : (byte) '0'));
						outStream.put((byte) ':');
						outStream.put(((exportable.getGPI() & 4) > 0 ? (byte) '1' : (byte) '0'));
						outStream.put((byte) ':');
						outStream.put(((exportable.getGPI() & 8) > 0 ? (byte) '1' : (byte) '0'));
						outStream.put((byte) '}');

						return 9;
					} else
					// 17: RURead
					if (index == 17) {
						return exportAsASCII(exportable.getReadCount(), outStream);
					} else
					// 18: Antenna location
					if (index == 18) {
						// Unlike the stream overload, index 18 here writes the location configured
						// on the antenna that matches the device, antenna port and both mux
						// values. It is empty when there is no such antenna or the antenna has no
						// location.
						Antenna a = getAntenna(device, data.getAntenna(), data.getMux1(), data.getMux2());
						if (a != null && a.getLocation() != null) {
							byte[] loc = a.getLocation().getLocBytes();
							outStream.put(loc);
							return loc.length;
						}
						return 0;
					} else
					// 19: If Sync
					if (index == 19) {
						// If on Sync mode, print timestamp.
						if (device.getReadMode().isAsynch()) {
							return 0;
						} else {
							// The tag's stored location supplies index 19, as in the stream
							// overload, even though index 18 came from the antenna.
							Location location = AdvanNetManager.getGlobal().getLocStorage().getLocation(data);
							if (location == null) {
								return 0;
							} else {
								return exportAsASCII(location.getTimestamp(), outStream);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return exportAsASCII('?', outStream);
			}, data, buffer);
		}
	}

	/**
	 * Tries GPI, then the alarm types, then TAG_DIRECTION. A branch is taken only when its
	 * template is loaded. Any other event, or one whose template is missing, falls through to the
	 * message path at the end.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public int encode(AdvanNetEvent event, OutputStream os) throws IOException, AdvanNetEncoderException {
		loadTemplates();
		// The cast below depends on a GPI-typed event being a GPIEvent.
		if (EventType.GPI == event.getType() && templates.containsKey(EventType.GPI)) {
			TemplateInstance<GPIEvent> ti = (TemplateInstance<GPIEvent>) templates.get(EventType.GPI);
			GPIEvent de = (GPIEvent) event;
			return ti.export((index, obj, outStream) -> {
				GPIEvent exportable = (GPIEvent) obj;
				try {
					// GPI template fields: 0 timestamp, 1 and 2 device ID, 3 line, 4 low-to-high
					// flag, 5 pulse duration.
					if (index == 0) {
						return exportAsASCII(exportable.getTimeStamp(), outStream);
					} else if (index == 1 || index == 2) {
						return exportable.getDeviceIdStatic().export(outStream);
					} else if (index == 3) {
						return exportAsASCII(exportable.getLine(), outStream);
					} else if (index == 4) {
						return exportAsASCII(exportable.isLowToHigh(), outStream);
					} else if (index == 5) {
						return exportAsASCII(exportable.getPulseDuration(), outStream);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return exportAsASCII('?', outStream);
			}, de, os);
		} else if (AdvanNetEventUtil.isAlarmEvent(event.getType()) && templates.containsKey(EventType.TAG_ALARM)) {
			TemplateInstance<TagAlarmEvent> ti = (TemplateInstance<TagAlarmEvent>) templates.get(EventType.TAG_ALARM);
			TagAlarmEvent de = (TagAlarmEvent) event;

			return ti.export((index, obj, outStream) -> {
				TagAlarmEvent exportable = (TagAlarmEvent) obj;
				try {
					if (index == 0) {
						return exportAsASCII(exportable.getTimeStamp(), outStream);
					} else if (index == 1) {
						// The event type is written as its toString text in the default charset,
						// and the array length is returned.
						byte[] bb = exportable.getType().toString().getBytes();
						outStream.write(bb);
						return bb.length;
					} else if (index == 2 || index == 9) {
						return exportable.getDeviceIdStatic().export(outStream);
					} else if (index == 3) {
						byte[] bb = exportable.getAlarmType().toString().getBytes();
						outStream.write(bb);
						return bb.length;
					} else if (index == 4) {
						return exportable.exportEPC(outStream);
					} else if (index == 5) {
						// The SKU comes from the attached tag read when there is one, using that
						// tag's device. Otherwise it comes from the first EPC byte array, using
						// the event's device. With neither, the placeholder is empty.
						TagDataX tag = exportable.getTag();
						if (tag != null) {
							Device d = DeviceUtil.getDeviceByID(tag.getDeviceID());
							return TagUtil.exportSKU(tag, d, outStream);
						} else {
							byte[][] epcs = exportable.getEPCBytes();
							if (epcs != null && epcs.length > 0) {
								Device d = DeviceUtil.getDeviceByID(exportable.getDeviceIdStatic());
								return TagUtil.exportSKU(epcs[0], d, outStream);
							} else {
								return 0;
							}
						}
					} else if (index == 6) {
						return exportAsASCII(exportable.getAntennaPort(), outStream);
					} else if (index == 7) {
						return exportAsASCII(exportable.getMux1(), outStream);
					} else if (index == 8) {
						return exportAsASCII(exportable.getMux2(), outStream);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				return exportAsASCII('?', outStream);
			}, de, os);

		} else if (EventType.TAG_DIRECTION == event.getType() && templates.containsKey(EventType.TAG_DIRECTION)) {
			TemplateInstance<DirectionEvent> ti = (TemplateInstance<DirectionEvent>) templates.get(EventType.TAG_DIRECTION);
			DirectionEvent de = (DirectionEvent) event;

			return ti.export((index, obj, outStream) -> {
				DirectionEvent exportable = (DirectionEvent) obj;
				try {
					if (index == 0) {
						return exportAsASCII(exportable.getTimeStamp(), outStream);
					} else if (index == 1) {
						byte[] bb = exportable.getType().toString().getBytes();
						outStream.write(bb);
						return bb.length;
					} else if (index == 2 || index == 5) {
						return exportable.getDeviceIdStatic().export(outStream);
					} else if (index == 3) {
						byte[] bb = exportable.getDirectionType().toString().getBytes();
						outStream.write(bb);
						return bb.length;
					} else if (index == 4) {
						// The EPC is written as the bytes of its text form, so its length depends
						// on that text.
						byte[] bb = exportable.getEpc().getBytes();
						outStream.write(bb);
						return bb.length;
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				return exportAsASCII('?', outStream);
			}, de, os);
		}
		// Fallback path: loadMessages fills the list, each message is serialized to the stream,
		// and their byte counts are summed. A MessageException or XMapDumpException is logged and
		// 0 is returned.
		try {
			int size = 0;
			List<Message> l = new ArrayList<Message>();
			AdvanNetEventUtil.loadMessages(event, l);
			for (Message m : l) {
				size += MessageUtil.toOutputStream(m, os, true);
			}
			return size;
		} catch (MessageException | XMapDumpException e) {
			log.error("", e);
		}

		return 0;
	}

	/**
	 * Mirrors the OutputStream event overload but has no TAG_DIRECTION branch, so direction events
	 * always take the message path here.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public int encode(AdvanNetEvent event, ByteBuffer buffer) throws IOException, AdvanNetEncoderException {
		loadTemplates();
		if (EventType.GPI == event.getType() && templates.containsKey(EventType.GPI)) {
			TemplateInstance<GPIEvent> ti = (TemplateInstance<GPIEvent>) templates.get(EventType.GPI);
			GPIEvent de = (GPIEvent) event;
			return ti.export((index, obj, outStream) -> {
				GPIEvent exportable = (GPIEvent) obj;
				try {
					if (index == 0) {
						return exportAsASCII(exportable.getTimeStamp(), outStream);
					} else if (index == 1 || index == 2) {
						return exportable.getDeviceIdStatic().export(outStream);
					} else if (index == 3) {
						return exportAsASCII(exportable.getLine(), outStream);
					} else if (index == 4) {
						return exportAsASCII(exportable.isLowToHigh(), outStream);
					} else if (index == 5) {
						return exportAsASCII(exportable.getPulseDuration(), outStream);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return exportAsASCII('?', outStream);
			}, de, buffer);
		} else if (AdvanNetEventUtil.isAlarmEvent(event.getType()) && templates.containsKey(EventType.TAG_ALARM)) {
			TemplateInstance<TagAlarmEvent> ti = (TemplateInstance<TagAlarmEvent>) templates.get(EventType.TAG_ALARM);
			TagAlarmEvent de = (TagAlarmEvent) event;

			return ti.export((index, obj, outStream) -> {
				TagAlarmEvent exportable = (TagAlarmEvent) obj;
				try {
					if (index == 0) {
						return exportAsASCII(exportable.getTimeStamp(), outStream);
					} else if (index == 1) {
						byte[] bb = exportable.getType().toString().getBytes();
						outStream.put(bb);
						return bb.length;
					} else if (index == 2 || index == 9) {
						return exportable.getDeviceIdStatic().export(outStream);
					} else if (index == 3) {
						byte[] bb = exportable.getAlarmType().toString().getBytes();
						outStream.put(bb);
						return bb.length;
					} else if (index == 4) {
						return exportable.exportEPC(outStream);
					} else if (index == 5) {
						TagDataX tag = exportable.getTag();
						if (tag != null) {
							Device d = DeviceUtil.getDeviceByID(tag.getDeviceID());
							return TagUtil.exportSKU(tag, d, outStream);
						} else {
							byte[][] epcs = exportable.getEPCBytes();
							if (epcs != null && epcs.length > 0) {
								Device d = DeviceUtil.getDeviceByID(exportable.getDeviceIdStatic());
								return TagUtil.exportSKU(epcs[0], d, outStream);
							} else {
								return 0;
							}
						}
					} else if (index == 6) {
						return exportAsASCII(exportable.getAntennaPort(), outStream);
					} else if (index == 7) {
						return exportAsASCII(exportable.getMux1(), outStream);
					} else if (index == 8) {
						return exportAsASCII(exportable.getMux2(), outStream);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return exportAsASCII('?', outStream);
			}, de, buffer);
		}
		// Same message fallback as the stream overload, with each message serialized into the
		// ByteBuffer.
		try {
			int size = 0;
			List<Message> l = new ArrayList<Message>();
			AdvanNetEventUtil.loadMessages(event, l);
			for (Message m : l) {
				size += MessageUtil.toOutputStream(m, buffer, true);
			}
			return size;
		} catch (MessageException | XMapDumpException e) {
			log.error("", e);
		}

		return 0;
	}

	/**
	 * Manual driver. It prints a timestamp digit by digit, builds 0x8000 (32768) identical tag
	 * reads and loads the templates. It then waits up to 10 s for one client on port 8888 and
	 * encodes forever, either to that client or to memory.
	 */
	public static void main(String[] args) {

		try {
			long tmp = 0;
			final long ts = System.currentTimeMillis();
			System.out.println("ts: " + ts);
			ByteArrayOutputStream baos = new ByteArrayOutputStream(256);
			exportAsASCII(ts, baos);
			System.out.println("ts: " + new String(baos.toByteArray()));
			final int digits = 13;
			for (int i = 0; i < digits; i++) {
				// Splits the 13-digit millisecond timestamp into single digits. Taking
				// POWERS_OF_10[k] as 10^k and a 4-digit case, ts = 1234 gives 1 (tmp becomes 10),
				// then 12 - 10 = 2 (tmp 120), then 123 - 120 = 3 (tmp 1230), then 1234 - 1230 = 4.
				int j = (int) ((ts / ByteUtil.POWERS_OF_10[digits - 1 - i] - tmp));
				tmp = (tmp + j) * 10;
				System.out.println(i + ": " + j);
			}

			byte[] data = new byte[256];
			// Each entry gets its own DefaultTagDataX filled from the builder, which is reset so
			// that no field carries over between entries.
			final TagDataX[] tagdatax = new TagDataX[0x8000];
			final TagDataXBuilder builder = new TagDataXBuilder();
			for (int i = 0; i < tagdatax.length; i++) {
				tagdatax[i] = new DefaultTagDataX();
				builder.reset();
				builder.setAntenna(1);
				builder.setAsynch(true);
				builder.setFreq(86600);
				builder.setMux1((byte) 1);
				builder.setMux2((byte) 2);
				builder.setPhase((short) 122);
				builder.setRSSI((short) -70);
				builder.setTimestamp(System.currentTimeMillis());
				// EPC and TID
				final byte[] epc = new byte[] { '!', '!', '!', '!', '!', '!', '!', '!', '!', '!',
						'!', '!' };
				final byte[] tid = new byte[] { 11, 11, 11, 11, 11 };
				builder.setEPC(epc);
				if (tid != null) {
					builder.setTID(tid);
				}

				builder.setDeviceID("adrd-150".getBytes());

				builder.load(tagdatax[i]);

			}

			XMLEncoderAdvanNet2_3 app = new XMLEncoderAdvanNet2_3();
			// onInit is never called here, so path is set directly before loading templates.
			app.path = "META-INF/z0t";
			app.loadTemplates();
			EventBaseType tt = AdvanNetEventUtil.getEnumForString("TAG_READ", EventType.class,
					SystemEventType.class);
			System.out.println("EventBaseType " + tt);
			tt = AdvanNetEventUtil.getEnumForString("SYSTEM_HW_OTHER_ERROR", EventType.class,
					SystemEventType.class);
			System.out.println("EventBaseType " + tt);

			ByteArrayOutputStream baos1 = new ByteArrayOutputStream(256);
			ServerSocket ss = new ServerSocket(8888);
			// If no client connects within 10000 ms, accept throws a timeout IOException that is
			// logged below. socketFromClient stays null, and the in-memory loop runs instead.
			ss.setSoTimeout(10000);
			Socket socketFromClient = null;
			try {
				socketFromClient = ss.accept();
				socketFromClient.setKeepAlive(true);
				socketFromClient.setSoTimeout(5000);
			} catch (SocketException e) {
				// A "socket closed" message is logged at info level as a shutdown; any other
				// socket error is logged as an error.
				if ("socket closed".equalsIgnoreCase(e.getMessage()))
					log.info("Stopping AdvanNetLib server socket...");
				else
					log.error("", e);
			} catch (IOException e) {
				log.error("", e);
			}

			// Encodes once through the global manager's default encoder before any frames are
			// sent; the output goes into baos1 and is not sent.
			AdvanNetManager.getGlobal().getEncoder().getDefaultFactory().encode(tagdatax[0], baos1);
			Thread.sleep(1000);
			if (socketFromClient != null) {
				BufferedOutputStream out = new BufferedOutputStream(socketFromClient.getOutputStream());
				BufferedInputStream in = new BufferedInputStream(socketFromClient.getInputStream());
				for (;;) {
					for (int i = 0; i < tagdatax.length; i++) {
						// Each frame is a header line, a content-type line, a blank line and the
						// encoded tag, followed by two CRLFs. It is flushed per tag, with a 2 ms
						// pause between tags, cycling through all 32768 entries forever.
						out.write(HEADER_BYTES);
						out.write('/');
						out.write(VERSION_1_1_BYTES);
						out.write(CRLF_BYTES);
						out.write(CONTENT_TYPE_BYTES);
						out.write(':');
						out.write(APPLICATION_XML_BYTES);
						if (data != null) {
							out.write(CRLF_BYTES);
							out.write(CRLF_BYTES);
							AdvanNetManager.getGlobal().getEncoder().getDefaultFactory().encode(tagdatax[i], out);
						} else {
							out.write(CRLF_BYTES);
							out.write(CONTENT_LENGTH_BYTES);
							out.write(':');
							out.write('0');
						}
						out.write(CRLF_BYTES);
						out.write(CRLF_BYTES);
						out.flush();
						Thread.sleep(2);
					}
				}

			} else
				for (;;) {
					// Resetting baos1 keeps it from growing across the endless encode loop, which
					// benchmarks this class's own encode, not the manager's encoder.
					baos1.reset();
					app.encode(tagdatax[0], baos1);
					Thread.sleep(10);
				}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ---- Static -----------------------------------------------------

	static EPCDecodedX decodedx = EPCManager.getGlobal().getEncodingFactory(TagEncoding.GTIN96).buildx();
	// Static XML streams
	final static byte[] DECODED_CLASS = "<class>EPC_DECODED</class>".getBytes();
	/**
	 * XML fragments written around the decoded fields at index 5. Their lengths are added to the
	 * returned count, for example 6 for "<type>" and 7 for "</type>".
	 */
	final static byte[] DECODED_TYPE_OPEN = "<type>".getBytes();
	final static byte[] DECODED_TYPE_CLOSE = "</type>".getBytes();
	final static byte[] DECODED_SKU_OPEN = "<sku>".getBytes();
	final static byte[] DECODED_SKU_CLOSE = "</sku>".getBytes();
	final static byte[] DECODED_URI_OPEN = "<uri>".getBytes();
	final static byte[] DECODED_URI_CLOSE = "</uri>".getBytes();
	/**
	 * The serial value between these tags is written as ASCII digits, not raw bytes.
	 */
	final static byte[] DECODED_SERIAL_OPEN = "<serial>".getBytes();
	final static byte[] DECODED_SERIAL_CLOSE = "</serial>".getBytes();

}
