package com.welmevio.impl.code;

import com.welmevio.spec.code.WelmevioCodeFactory;

import net.ihg.util.InitializableBase;

/**
 * Common base that gives WelmevioCodeFactory implementations the InitializableBase lifecycle.
 */
public abstract class WelmevioCodeFactorySupport extends InitializableBase
																							implements WelmevioCodeFactory
{
}
