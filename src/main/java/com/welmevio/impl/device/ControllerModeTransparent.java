package com.welmevio.impl.device;

/**
 * Controller mode fixed to TRANSPARENT; every setting comes from ControllerModeSupport.onInit.
 */
public class ControllerModeTransparent extends ControllerModeSupport
{
	// +-----------------------------------------+
	// | C O N S T R U C T O R S  							   |
	// +-----------------------------------------+
	public ControllerModeTransparent()
	{
		super(Mode.TRANSPARENT);
	}
	
	
	// +-----------------------------------------+
	// | L I F E C Y C L E  									   |
	// +-----------------------------------------+
  public void onInit()
  {
  	super.onInit();
  	getConfigurationHelper();
  }
}
