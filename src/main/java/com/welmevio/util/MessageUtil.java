package com.welmevio.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.spec.event.TagEvent;
import com.welmevio.spec.message.AdvanNetMessage;
import com.welmevio.spec.message.DeviceMessage;
import com.welmevio.spec.message.InventoryMessage;
import com.welmevio.spec.model.Inventory;
import com.welmevio.spec.model.ReadEvent;
import com.welmevio.spec.model.WelmevioObjectFactory;

import net.ihg.framework.message.AbstractMessage;
import net.ihg.framework.message.Message;
import net.ihg.framework.message.MessageException;
import net.ihg.framework.message.MessageManager;
import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.xmap.XMLMarshallableUtil;
import net.ihg.util.xmap.XMapDumpException;
import net.ihg.util.xmap.XMapManager;
import net.ihg.util.xmap.XMapParseException;

/**
 * Messages to and from their XML form: the message's XMap under a &lt;message&gt; root; parsing
 * rebuilds the message from the XMap's class through the message factory.
 */
public class MessageUtil {

	private static final String ROOT = "message";
	private static final String HEADER_END = "?>";
	/** The message type (alias) of an inventory, as the message generator sends it. */
	private static final String INVENTORY_MESSAGE = "inventory";

	private MessageUtil() {
	}

	/** A message of type ERROR carrying a text. */
	private static class ErrorMessage extends AbstractMessage {
		private String error;

		ErrorMessage(String error) {
			super("ERROR");
			this.error = error;
		}

		@Override
		public Map toXMap() {
			Map m = super.toXMap();
			XMLMarshallableUtil.setString(m, "error", error);
			return m;
		}

		@Override
		public String toString() {
			return "ERROR[" + error + "]";
		}
	}

	/** The message as XML; includeHeader keeps the XML declaration. */
	public static String toString(Message m, boolean includeHeader) {
		try {
			String s = XMapManager.getDefaultParser().mapToString(ROOT, m.toXMap(), false);
			if (!includeHeader && s.startsWith("<?")) {
				int i = s.indexOf(HEADER_END);
				if (i >= 0)
					s = s.substring(i + HEADER_END.length()).trim();
			}
			return s;
		} catch (XMapDumpException e) {
			throw new InvalidFormatException("Cannot write message " + m.getType() + ": " + e.getMessage(), e);
		}
	}

	public static byte[] toByteArray(Message m, String charset, boolean includeHeader) {
		return toString(m, includeHeader).getBytes(Charset.forName(charset));
	}

	public static byte[] toByteArray(Message m) {
		return toByteArray(m, "UTF-8", true);
	}

	/** Writes the message as UTF-8 XML; returns the bytes written. */
	public static int toOutputStream(Message m, OutputStream out, boolean includeHeader) throws IOException, XMapDumpException {
		byte[] b = toByteArray(m, "UTF-8", includeHeader);
		out.write(b);
		return b.length;
	}

	public static int toOutputStream(Message m, ByteBuffer out, boolean includeHeader) throws XMapDumpException {
		byte[] b = toByteArray(m, "UTF-8", includeHeader);
		out.put(b);
		return b.length;
	}

	/**
	 * Reads one XML message from the stream (closed afterwards). An event, as the data stream
	 * writes it (&lt;event&gt;&lt;class&gt;TAG_READ&lt;/class&gt;...), gives its message: a tag read the
	 * inventory message of that one read, any other event its event message.
	 */
	public static Message parseMessage(InputStream in, boolean validate, boolean trim) throws InvalidFormatException, XMapParseException, IOException {
		Map map = XMapManager.getDefaultParser().loadFromInputStream(in, trim);
		Object o = MessageManager.getMessageFactory().fromXMap(map);
		if (o instanceof AdvanNetEvent)
			o = toMessage((AdvanNetEvent) o, XMLMarshallableUtil.getString(map, "advannetId"));
		if (!(o instanceof Message))
			throw new InvalidFormatException("NOT_A_MESSAGE " + (o == null ? null : o.getClass().getName()));
		return (Message) o;
	}

	private static Message toMessage(AdvanNetEvent e, String advanNetId) throws InvalidFormatException {
		try {
			AdvanNetMessage m;
			if (e instanceof TagEvent && ((TagEvent) e).getTag() != null) {
				String deviceId = ((TagEvent) e).getDeviceId();
				List<ReadEvent> reads = Collections.singletonList(WelmevioObjectFactory.getGlobal().createReadEvent(((TagEvent) e).getTag(), deviceId, null));
				InventoryMessage im = (InventoryMessage) MessageManager.getMessageFactory().newInstance(e.getType().toString(), INVENTORY_MESSAGE);
				im.setInventory(WelmevioObjectFactory.getGlobal().createInventory(deviceId, reads, Inventory.Type.ASYNCHRONOUS, -1));
				((DeviceMessage) im).setDeviceId(deviceId);
				m = (AdvanNetMessage) im;
			} else {
				m = (AdvanNetMessage) e.getMessage();
			}
			m.setAdvanNetId(advanNetId);
			return m;
		} catch (MessageException | RuntimeException ex) {
			throw new InvalidFormatException("NOT_A_MESSAGE " + e + ": " + ex.getMessage(), ex);
		}
	}

	public static Message parseMessageFromByteArray(byte[] buf, int offset, int length) throws InvalidFormatException, XMapParseException, IOException {
		return parseMessage(new ByteArrayInputStream(buf, offset, length), false, true);
	}

	public static Message fromInputStream(ByteArrayInputStream in, boolean trim) throws InvalidFormatException, XMapParseException, IOException {
		return parseMessage(in, false, trim);
	}

	/** The reply held in a response body; null when the body is empty or is not a message. */
	public static Message prepareMessage(byte[] response) {
		if (response == null || new String(response, StandardCharsets.UTF_8).trim().length() == 0)
			return null;
		try {
			return parseMessageFromByteArray(response, 0, response.length);
		} catch (Exception e) {
			return null;
		}
	}

	public static Message prepareErrorMessage(String error) {
		return new ErrorMessage(error);
	}

	public static Message prepareErrorMessage(Exception e) {
		return new ErrorMessage(e == null ? null : e.getClass().getSimpleName() + ": " + e.getMessage());
	}
}
