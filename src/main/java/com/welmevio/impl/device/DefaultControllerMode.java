package com.welmevio.impl.device;

/**
 * 
 * Default class providing the controller mode implementation. Inheriting from {@link ControllerModeSupport}.
 *
 */
public class DefaultControllerMode extends ControllerModeSupport {

}
