package com.welmevio.impl.device;

/**
 * Controller mode fixed to ASYNCH; every setting comes from ControllerModeSupport.onInit.
 */
public class ControllerModeAsynch extends ControllerModeSupport
{
	// +-----------------------------------------+
	// | C O N S T R U C T O R S  							   |
	// +-----------------------------------------+
	public ControllerModeAsynch()
	{
		super(Mode.ASYNCH);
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
