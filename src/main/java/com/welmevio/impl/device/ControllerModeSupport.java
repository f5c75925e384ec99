/*
 * Base class for controller modes that holds boot, keep-running, restart and asynch cycle-wait
 * settings. Each subclass fixes its Mode through the constructor. onInit then loads the settings
 * from configuration, and toXMap and fromXMap move the same five settings, but not the mode, to
 * and from a map. cycleWaitTime passes through MathUtil.limit with the same bounds on both the
 * configuration path and the map path.
 */
package com.welmevio.impl.device;

import com.welmevio.spec.device.ControllerMode;
import com.welmevio.spec.device.ControllerModeSetter;
import com.welmevio.util.MathUtil;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ClassFactoryManager;
import net.ihg.util.ClassFactoryUtil;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.InitializableBase;
import net.ihg.util.ObjectHelper;
import net.ihg.util.xmap.XMLMarshallableUtil;

public abstract class ControllerModeSupport extends InitializableBase
																						implements ControllerMode, ControllerModeSetter
{
	// +-----------------------------------------+
	// | CONSTANTS 														   |
	// +-----------------------------------------+
	private static final long CYCLE_WAIT_MIN = 0L;
	/**
	 * Upper bound applied to cycleWaitTime when it is read from configuration or from a map.
	 */
	private static final long CYCLE_WAIT_MAX = 999999L;

  static {
  	// Runs once when this class loads and asks the global ClassFactoryManager for an instance of
  	// each of the three mode aliases; the returned objects are not kept.
  	ClassFactoryManager.getGlobal().getInstance("CONTROLLER_MODE_ASYNCH");
  	ClassFactoryManager.getGlobal().getInstance("CONTROLLER_MODE_SYNCH");
  	ClassFactoryManager.getGlobal().getInstance("CONTROLLER_MODE_TRANSPARENT");
  }
	
	// +-----------------------------------------+
	// | A T T R I B U T E S 										 |
	// +-----------------------------------------+
	protected Mode mode;
	private boolean startOnBoot;
	private boolean keepRunning;
	private long cycleWaitTime;
	/**
	 * Defaults to 15000 when the configuration omits it; this class never interprets the value
	 * itself.
	 */
	private int restartTime;
	private boolean connectOnBoot;
	
	/** Constructor */
	// +-----------------------------------------+
	// | C O N S T R U C T O R S  							   |
	// +-----------------------------------------+
	public ControllerModeSupport(){}
	
	public ControllerModeSupport(Mode mode)
	{
		super();
		this.mode = mode;
	}

	// +-----------------------------------------+
	// | L I F E C Y C L E  									   |
	// +-----------------------------------------+
  public void onInit()
  {
  	super.onInit();
  	ConfigurationHelper ch = getConfigurationHelper();
  	this.startOnBoot = ch.getBoolean("startOnBoot", false);
  	this.keepRunning = ch.getBoolean("keepRunning", false);
  	// connectOnBoot is read from configuration only when startOnBoot is true; otherwise it is
  	// forced to true. For example, startOnBoot=false with connectOnBoot=false still yields true.
  	if(this.startOnBoot)
  		this.connectOnBoot = ch.getBoolean("connectOnBoot", true);
  	else
  		this.connectOnBoot = true;
  	this.restartTime = ch.getInt("restartTime", 15000);
  	// A missing or empty setting gives CYCLE_WAIT_MIN; otherwise the configured long goes through
  	// MathUtil.limit with the MIN and MAX bounds.
  	if(!ObjectHelper.isVoid(ch.getString("cycleWaitTime")))
  		this.cycleWaitTime = MathUtil.limit(ch.getLong("cycleWaitTime", CYCLE_WAIT_MIN), CYCLE_WAIT_MIN, CYCLE_WAIT_MAX); 
  	else
  		this.cycleWaitTime = CYCLE_WAIT_MIN;
  }

	
	// +-----------------------------------------+
	// | M E T H O D S 											 	 |
	// +-----------------------------------------+
	public Mode getMode() { return mode; }

	public boolean startOnBoot() { return startOnBoot; }  

	@Override
	public boolean connectOnBoot()
	{
		return connectOnBoot;
	}

	public boolean keepRunning() { return keepRunning; }

	public int getRestartTime() { return restartTime; }

	/**
	 * The setters change state after onInit, and setStartOnBoot does not recompute connectOnBoot.
	 */
	public void setStartOnBoot(boolean b) { this.startOnBoot=b; }

	public void setKeepRunning(boolean b) { this.keepRunning=b; }

	public long getAsynchCycleWaitTime()
	{
		return cycleWaitTime;
	}
	
	

	// +-----------------------------------------------------+
  // | marshalling						  	          | 
  // +-----------------------------------------------------+
	public Map toXMap()
	{
		Map m = new LinkedHashMap();
		// The class alias records which concrete subclass wrote the map; the mode is not stored
		// because the subclass constructor sets it.
		XMLMarshallableUtil.setString(m, "class", ClassFactoryUtil.getJavaClassnameAlias(this.getClass().getName()));
		XMLMarshallableUtil.setBoolean(m, "startOnBoot", startOnBoot);
		XMLMarshallableUtil.setBoolean(m, "connectOnBoot", this.connectOnBoot);
		XMLMarshallableUtil.setBoolean(m, "keepRunning", keepRunning);
		XMLMarshallableUtil.setInt(m, "restartTime", restartTime);
		XMLMarshallableUtil.setLong(m, "cycleWaitTime", cycleWaitTime);
		return m;
	}

	public void fromXMap(Map m) throws InvalidFormatException 
	{
		this.startOnBoot = XMLMarshallableUtil.getBoolean(m, "startOnBoot", false);
		// When the key is missing, fromXMap falls back to false, while onInit falls back to true.
		this.connectOnBoot = XMLMarshallableUtil.getBoolean(m, "connectOnBoot", false);
		this.keepRunning = XMLMarshallableUtil.getBoolean(m, "keepRunning", false);
		// restartTime and cycleWaitTime are read without a fallback value, unlike the three
		// booleans above.
		this.restartTime = XMLMarshallableUtil.getInt(m, "restartTime");
		this.cycleWaitTime = MathUtil.limit(XMLMarshallableUtil.getLong(m, "cycleWaitTime"), CYCLE_WAIT_MIN, CYCLE_WAIT_MAX);
	}

  /**
   * Hidden attributes are ignored, so toXMap always writes every setting.
   */
  public void addHiddenAttribute(String att) {}
  
  public void addHiddenAttributes(Collection<String> atts) {}
}
