package com.welmevio.framework.spec.template;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * A text template whose '$' characters are slots: exporting writes the text between the slots and
 * asks the exporter to write slot 0, 1, 2... in order.
 */
public class TemplateInstance<T> {

	/** Writes the value of a slot; returns the number of bytes written. */
	public interface StreamExporter {
		int export(int index, Object obj, OutputStream out) throws IOException;
	}

	/** Writes the value of a slot; returns the number of bytes written. */
	public interface BufferExporter {
		int export(int index, Object obj, ByteBuffer out) throws IOException;
	}

	private final List<byte[]> parts = new ArrayList<byte[]>();

	/** Splits the template at its '$' characters. */
	public void load(byte[] template) {
		parts.clear();
		ByteArrayOutputStream part = new ByteArrayOutputStream();
		for (byte b : template) {
			if (b == '$') {
				parts.add(part.toByteArray());
				part.reset();
			} else {
				part.write(b);
			}
		}
		parts.add(part.toByteArray());
	}

	/** The total number of bytes written. */
	public int export(StreamExporter exporter, T obj, OutputStream out) throws IOException {
		int size = 0;
		for (int i = 0; i < parts.size(); i++) {
			out.write(parts.get(i));
			size += parts.get(i).length;
			if (i < parts.size() - 1) {
				size += exporter.export(i, obj, out);
			}
		}
		return size;
	}

	/** The total number of bytes written. */
	public int export(BufferExporter exporter, T obj, ByteBuffer out) throws IOException {
		int size = 0;
		for (int i = 0; i < parts.size(); i++) {
			out.put(parts.get(i));
			size += parts.get(i).length;
			if (i < parts.size() - 1) {
				size += exporter.export(i, obj, out);
			}
		}
		return size;
	}
}
