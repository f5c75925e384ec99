package com.welmevio.impl.device;

/**
 * Controller mode fixed to SYNCH; every setting comes from ControllerModeSupport.onInit.
 */
public class ControllerModeSynch extends ControllerModeSupport
{
	// +-----------------------------------------+
	// | C O N S T R U C T O R S  							   |
	// +-----------------------------------------+
	public ControllerModeSynch()
	{
		super(Mode.SYNCH);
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
