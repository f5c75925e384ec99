/*
 * Adapts a root MessageFactory to AgentMessageFactory by forwarding calls to the factory given to
 * setRootAgentFactory, so that setter has to run before any other method. The fromXMap calls and
 * the two-argument newInstance go straight to the root factory, while the one-argument newInstance
 * hands it to WelmevioObjectFactory.
 */
package com.welmevio.agent.impl;

import com.welmevio.agent.spec.message.AgentMessageFactory;
import com.welmevio.spec.model.WelmevioObjectFactory;

import java.util.Map;

import net.ihg.framework.message.Message;
import net.ihg.framework.message.MessageException;
import net.ihg.framework.message.MessageFactory;
import net.ihg.impl.message.DefaultMessageFactory;
import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.xmap.XMLMarshallable;

public class DefaultAgentMessageFactory extends DefaultMessageFactory implements AgentMessageFactory, MessageFactory {
	/**
	 * Stays null until setRootAgentFactory runs; each method reads it on every call, so setting it
	 * again changes the delegate for all later calls.
	 */
	private MessageFactory root;
	
	public void setRootAgentFactory(MessageFactory factory){
		this.root = factory;
	}

	public XMLMarshallable fromXMap(Map m) throws InvalidFormatException{
		return root.fromXMap(m);
	}
	public Message newInstance(String type) throws MessageException{
		// Unlike the two-argument form, this goes through WelmevioObjectFactory and passes root along
		// instead of calling root directly.
		return WelmevioObjectFactory.getGlobal().createMessage(this.root,type );
	}
	
	public Message newInstance(String type, String classname) throws MessageException{
		return root.newInstance(type, classname);
	}
	public XMLMarshallable fromXMap(Map m, String classname) throws InvalidFormatException{
		return root.fromXMap(m, classname);
	}
	public XMLMarshallable fromXMap(Map m, boolean forceClassname) throws InvalidFormatException{
		return root.fromXMap(m, forceClassname);
	}
	
	
}
