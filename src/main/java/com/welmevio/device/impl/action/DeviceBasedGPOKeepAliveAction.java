/*
 * Sends a GPOKeepAliveOp for one output line with a timer, and passes the line as an MCU
 * parameter. The line and timer come from configuration (defaults 1 and 2000) or from fromXMap,
 * and only the timer passes through adjustTimes. The running context includes the line, and verify
 * checks the line against the device's GPO count.
 */
package com.welmevio.device.impl.action;

import com.welmevio.framework.spec.ParamException;
import com.welmevio.framework.spec.actuator.ActionFuture;
import com.welmevio.framework.spec.actuator.ActuatorEvent;
import com.welmevio.framework.spec.actuator.ActuatorException;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceException;
import com.welmevio.spec.mcu.MCUParam;
import com.welmevio.spec.op.GPOKeepAliveOp;
import com.welmevio.util.EventUtil;
import com.welmevio.util.hashing.HashUtil;

import java.util.HashMap;
import java.util.Map;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.xmap.XMLMarshallableUtil;

public class DeviceBasedGPOKeepAliveAction extends DeviceActionSupport {

  protected int line;
  protected int timer;

  public DeviceBasedGPOKeepAliveAction() {
    super( false );
  }

  @Override
  public void onInit() {
    super.onInit();

    ConfigurationHelper ch = getConfigurationHelper();
    line = ch.getInt( "line", 1 );
    timer = ch.getInt( "timer", 2000 );

    // Only slot 0 holds a time, and only slot 0 is read back after adjustTimes.
    Integer[] times = { timer, null, null };
    adjustTimes(times);
    timer = times[ 0 ];        
  }

  @Override
  public ActionFuture<Object> executeInDevice( ActuatorEvent event ) {
    Device device = getDeviceOrFail( event );
    if ( device == null ) {
      // When no device is resolved, nothing is sent and null is returned.
      return null;
    }

    try {
      Map params = new HashMap();
      params.put( MCUParam.MCU_GPO_OP_LINE, line );
      return EventUtil.wrapIntoActionFuture(
        device.executeOp( new GPOKeepAliveOp(line, timer), params ));
    }
    catch ( DeviceException e ) {
      error( event, e );

      if ( log.isDebugEnabled() ) {
        log.debug( "", e );
      }

      return null;
    }
  }

  @Override
  public long getRunningContext( ActuatorEvent event ) {

    // The line is mixed into the base hash so that keep-alives on different lines do not share a
    // running context.
    return HashUtil.hash64( super.getRunningContext( event ), line );
  }

  @Override
  public long getExpectedDuration() {
    // Reports half the timer; for example, a 2000 ms timer gives 1000.
    return timer / 2;
  }

  @Override
  public Map toXMap() {

    Map m = super.toXMap();
    XMLMarshallableUtil.setInt( m, "timer", timer );
    XMLMarshallableUtil.setInt( m, "line", line );
    return m;
  }

  @Override
  public void fromXMap( Map m ) throws InvalidFormatException {

    line = XMLMarshallableUtil.getInt( m, "line" );
    timer = XMLMarshallableUtil.getInt( m, "timer" );

    Integer[] times = { timer, null, null };
    adjustTimes(times);
    timer = times[ 0 ];        
  }

  @Override
  protected void verify( Map xmap, Device d ) throws ActuatorException {

    int gpoNumber;
    try {
      gpoNumber = (Integer) d.getParameter( MCUParam.MCU_GPO_NUMBER );
    }
    catch ( ParamException e ) {
      throw new ActuatorException( e.getMessage(), e );
    }

    int gpoLine = XMLMarshallableUtil.getInt( xmap, "line", -1 );

    if ( gpoLine == -1 ) {
      throw new ActuatorException( "GPO_LINE_NOT_DEFINED" );
    }

    if ( gpoLine != 0 && gpoLine <= gpoNumber ) {
      return;
    }

    throw new ActuatorException( "GPO_LINE_NOT_VALID" );
  }
}
