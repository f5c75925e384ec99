package net.ihg.framework.message;

import net.ihg.util.xmap.XMLMarshallable;

/**
 * A typed message that services exchange; its content travels as an XMap.
 */
public interface Message extends XMLMarshallable {

	String getType();

	/** "ERROR" for a message that reports an error, else null or another status. */
	String getStatus();
}
