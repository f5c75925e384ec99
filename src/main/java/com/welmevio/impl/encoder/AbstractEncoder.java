/*
 * Base for encoder factories carrying an ID that same-package code assigns directly and getID
 * returns.
 */
package com.welmevio.impl.encoder;

import com.welmevio.spec.encoder.AdvanNetEncoderFactory;

import net.ihg.util.InitializableBase;

public abstract class AbstractEncoder extends InitializableBase implements AdvanNetEncoderFactory{
	String ID;
	
	public String getID() {
		return ID;
	}
}
