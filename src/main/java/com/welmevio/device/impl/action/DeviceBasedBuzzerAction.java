/*
 * Drives a device buzzer by sending a BuzzerOp built from three times: total, on and off. onInit
 * reads the times from configuration, with defaults 1000, 200 and 200, and fromXMap reads them
 * from a serialized map. Both paths pass the times through adjustTimes in the same total, on, off
 * order before they are used. The action runs without taking the shared device semaphore.
 */
package com.welmevio.device.impl.action;

import com.welmevio.framework.spec.actuator.ActionFuture;
import com.welmevio.framework.spec.actuator.ActuatorEvent;
import com.welmevio.framework.spec.actuator.ActuatorException;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceException;
import com.welmevio.spec.op.BuzzerOp;
import com.welmevio.util.EventUtil;

import java.util.Map;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.xmap.XMLMarshallableUtil;

public class DeviceBasedBuzzerAction extends DeviceActionSupport {

  protected int tTotal;
  protected int tOn;
  protected int tOff;
  
  public DeviceBasedBuzzerAction() {
    super( false );
  }

  @Override
  public void onInit() {
    super.onInit();

    ConfigurationHelper ch = getConfigurationHelper();
    tTotal = ch.getInt("total", 1000 );
    tOn = ch.getInt("ton", 200 );
    tOff = ch.getInt("toff", 200 );
    
    // The times go in as a boxed array so adjustTimes can replace entries, and they are copied
    // back by position, so the total, on, off order must match on both sides.
    Integer[] times = { tTotal, tOn, tOff };
    adjustTimes(times);
    tTotal = times[ 0 ]; tOn = times[ 1 ]; tOff = times[ 2 ];    
  }
  
  @Override
  public ActionFuture<Object> executeInDevice( ActuatorEvent event ) {
    Device device = getDeviceOrFail( event );
    // When no device is resolved, nothing is sent and null is returned.
    if ( device == null ) {
      return null;
    }

    try {
      return EventUtil.wrapIntoActionFuture(
        device.executeOp( new BuzzerOp( tOn, tOff, tTotal ) ));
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
  protected void verify( Map xmap, Device d ) throws ActuatorException {
  }

  @Override
  public long getExpectedDuration() {
    // A negative total is reported as 0, so the expected duration is never negative.
    return tTotal > 0 ? tTotal : 0 ;
  }

  @Override
  public Map toXMap() {

    Map m = super.toXMap();
    XMLMarshallableUtil.setInt( m, "total", tTotal );
    XMLMarshallableUtil.setInt( m, "ton", tOn );
    XMLMarshallableUtil.setInt( m, "toff", tOff );
    return m;
  }

  @Override
  public void fromXMap( Map m ) throws InvalidFormatException {

    // All three keys are read without defaults, and the result then goes through the same
    // adjustTimes step as onInit.
    tTotal = XMLMarshallableUtil.getInt( m, "total" );
    tOn = XMLMarshallableUtil.getInt( m, "ton" );
    tOff = XMLMarshallableUtil.getInt( m, "toff" );
    
    Integer[] times = { tTotal, tOn, tOff };
    adjustTimes(times);
    tTotal = times[ 0 ]; tOn = times[ 1 ]; tOff = times[ 2 ];
  }
}
