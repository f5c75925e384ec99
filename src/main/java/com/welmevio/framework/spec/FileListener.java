package com.welmevio.framework.spec;

import java.io.File;

/**
 * Told about the files that appear in, change in or leave a monitored directory.
 */
public interface FileListener {

	class FileChangeEvent {

		public enum EventType {
			FILE_ADDED, FILE_MODIFIED, FILE_REMOVED
		}

		private final EventType eventType;
		private final File file;

		public FileChangeEvent(EventType eventType, File file) {
			this.eventType = eventType;
			this.file = file;
		}

		public EventType getEventType() {
			return eventType;
		}

		public File getFile() {
			return file;
		}
	}

	void onFileChange(FileChangeEvent event);
}
