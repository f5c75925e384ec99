/*
 * Stores each logged object and its context as one XML file, and hands them back oldest first
 * through retrieve. Each file name starts with a zero-padded 13-digit millisecond time and a
 * 6-digit sequence, so sorting the names sorts the entries by write time. log and retrieve are
 * both synchronized on the service, but the iterator that retrieve returns reads and deletes files
 * later, outside that lock. next deletes each entry after reading it, whether the read worked or
 * not.
 */
package com.welmevio.framework.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicLong;

import com.welmevio.framework.spec.XMLMarshallableLogger;

import net.ihg.framework.message.Message;
import net.ihg.framework.message.MessageManager;
import net.ihg.framework.message.MessageService;
import net.ihg.impl.services.AbstractService;
import net.ihg.util.xmap.XMLMarshallable;
import net.ihg.util.xmap.XMapManager;

/**
 * The "DataLogger" service: stores each object it is given (messages sent to it included) as an
 * XML file in "directory" (default KEONNBASE/datalogger), to be handed back by retrieve(), oldest
 * first.
 */
public class FileDataLogger extends AbstractService implements XMLMarshallableLogger, MessageService {

	private File directory;
	private final AtomicLong sequence = new AtomicLong();

	public void onInit() {
		super.onInit();
		// The KEONNBASE system property sets the default root; when it is unset, the working
		// directory is used.
		String base = System.getProperty("KEONNBASE", ".");
		directory = new File(getConfigurationHelper().getString("directory", new File(base, "datalogger").getPath()));
		// The result of mkdirs is ignored, so a directory that cannot be made shows up only when a
		// write fails.
		directory.mkdirs();
	}

	public void processMessage(Message message) {
		log(message, null);
	}

	public synchronized void log(XMLMarshallable data, Map<String, Object> ctx) {
		Map m = new LinkedHashMap();
		m.put("data", data.toXMap());
		if (ctx != null) {
			// The context is copied into a new map when logged, so later changes to the caller's
			// map are not stored.
			m.put("ctx", new LinkedHashMap<String, Object>(ctx));
		}
		// Time 5 and sequence 42 give "0000000000005-000042.xml"; the sequence wraps at 1000000
		// and keeps names apart within one millisecond.
		File f = new File(directory, String.format("%013d-%06d.xml", System.currentTimeMillis(), sequence.incrementAndGet() % 1000000));
		try {
			Files.write(f.toPath(), XMapManager.getDefaultParser().mapToBinary("entry", m, "UTF-8", false));
		} catch (Exception e) {
			// A failed write is only logged, so the entry is lost and log returns normally.
			log.error("DataLogger: unable to store " + f + ": " + e.getMessage(), e);
		}
	}

	public synchronized Iterator<DataLoggerFile<XMLMarshallable>> retrieve() {
		// Only names ending in .xml are taken; listFiles gives null when the directory cannot be
		// read, and hasNext treats that as empty.
		final File[] files = directory.listFiles((d, n) -> n.endsWith(".xml"));
		if (files != null) {
			// Name order matches time order while the times have 13 digits.
			Arrays.sort(files);
		}
		return new Iterator<DataLoggerFile<XMLMarshallable>>() {
			private int i;

			public boolean hasNext() {
				return files != null && i < files.length;
			}

			public DataLoggerFile<XMLMarshallable> next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				File f = files[i++];
				try {
					Map m = XMapManager.getDefaultParser().loadFromInputStream(new FileInputStream(f), true);
					// The data is rebuilt through the message factory, and the context is handed
					// back as it was read.
					final XMLMarshallable data = MessageManager.getMessageFactory().fromXMap((Map) m.get("data"));
					final Map<String, Object> ctx = (Map<String, Object>) m.get("ctx");
					return new DataLoggerFile<XMLMarshallable>() {
						public XMLMarshallable getData() {
							return data;
						}

						public Map<String, Object> getCtx() {
							return ctx;
						}
					};
				} catch (Exception e) {
					// An entry that cannot be read throws here; the index has already moved on, so
					// a further call goes on with the next file.
					throw new IllegalStateException("DataLogger: unreadable entry " + f + ": " + e.getMessage(), e);
				} finally {
					try {
						// This runs on success and failure alike, so each file is handed out at
						// most once and a bad file does not block later ones.
						Files.deleteIfExists(f.toPath());
					} catch (IOException e) {
						log.warn("DataLogger: unable to remove " + f);
					}
				}
			}
		};
	}
}
