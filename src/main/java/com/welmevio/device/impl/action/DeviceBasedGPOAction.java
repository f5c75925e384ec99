package com.welmevio.device.impl.action;

import com.welmevio.framework.spec.ParamException;
import com.welmevio.framework.spec.actuator.ActionFuture;
import com.welmevio.framework.spec.actuator.ActuatorEvent;
import com.welmevio.framework.spec.actuator.ActuatorException;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceException;
import com.welmevio.spec.mcu.MCUParam;
import com.welmevio.spec.op.GPOOp;
import com.welmevio.spec.op.Op;
import com.welmevio.util.EventUtil;
import com.welmevio.util.collections.Object2ObjectHashMap;
import com.welmevio.util.hashing.HashUtil;

import java.util.HashMap;
import java.util.Map;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.xmap.XMLMarshallableUtil;

import org.agrona.collections.Long2ObjectHashMap;

public class DeviceBasedGPOAction extends DeviceActionSupport {

  protected int line;
  protected boolean high;
  protected int ton;
  protected int toff;
  protected int total;
  private static Map<String, Integer> cache = new HashMap<>();

  public DeviceBasedGPOAction() {
    super( false );
  }

  @Override
  public void onInit() {
    super.onInit();

    ConfigurationHelper ch = getConfigurationHelper();
    line = ch.getInt( "line", 1 );
    high = ch.getBoolean( "high", true );
    ton = ch.getInt( "ton", 200 );
    toff = ch.getInt( "toff", 200 );
    total = ch.getInt( "total", 1000 );
    
    Integer[] times = { total, ton, toff };
    adjustTimes(times);
    total = times[ 0 ]; ton = times[ 1 ]; toff = times[ 2 ];        
  }

  @Override
  public ActionFuture<Object> executeInDevice( ActuatorEvent event ) {
    Device device = getDeviceOrFail( event );
    if ( device == null ) {
      return null;
    }

    try {
      Map<MCUParam, Object> params = new Object2ObjectHashMap<MCUParam,Object>();
      // The inherited condition is forwarded only when it is set; otherwise the device gets only
      // the line parameter.
      if ( condition != null ) {
        params.put( MCUParam.MCU_OP_CONDITION, condition );
      }          
      params.put( MCUParam.MCU_GPO_OP_LINE, line );

      Object tmp = device.executeOp( getGPOOp( line, high, ton, toff, total ), params );
      // A future returned by the device is passed through as is; any other result is wrapped.
      if ( tmp instanceof ActionFuture ) {
        return (ActionFuture) tmp;
      }
      return EventUtil.wrapIntoActionFuture( tmp );
    }
    catch ( DeviceException e ) {
      error( event, e );

      if ( log.isDebugEnabled() ) {
        log.debug( "", e );
      }

      return null;
    }
  }
  
  // Op cache. The operation is cached based on its parameters so it is not created again
  // on every execution.
  Long2ObjectHashMap<Op> gpoCache = new Long2ObjectHashMap<>(16, .67f);
  
  private Op getGPOOp(final int line, final boolean high, final int ton, final int toff, final int total ) {
    /*
        4 bits     [0-3]   line
        1 bit      [4]     high  
        16 bits    [5-20]  ton 
        16 bits    [21-36] toff 
        16 bits    [37-52] total
    */
    final long key = line | ( high ? 1<<4 : 0 ) | ((long)ton<<5) | ((long)toff<<21) | ((long)total << 37);
    Op op = gpoCache.get( key );
    if ( op == null ) {
      op = new GPOOp( line, high, ton, toff, total );
      gpoCache.put(key, op);
    }
    return op;
  }


  @Override
  public long getRunningContext( ActuatorEvent event ) {

    // Mixing the line into the base hash gives instances that differ only by line separate running
    // contexts.
    return HashUtil.hash64( super.getRunningContext( event ), line );
  }

  @Override
  public long getExpectedDuration() {
    return total > 0 ? total : 0 ;
  }

  @Override
  public Map toXMap() {

    Map m = super.toXMap();
    XMLMarshallableUtil.setInt( m, "total", total );
    XMLMarshallableUtil.setInt( m, "ton", ton );
    XMLMarshallableUtil.setInt( m, "toff", toff );
    XMLMarshallableUtil.setInt( m, "line", line );
    XMLMarshallableUtil.setBoolean( m, "high", high );
    return m;
  }

  @Override
  public void fromXMap( Map m ) throws InvalidFormatException {

    line = XMLMarshallableUtil.getInt( m, "line" );
    high = XMLMarshallableUtil.getBoolean( m, "high" );
    total = XMLMarshallableUtil.getInt( m, "total" );
    ton = XMLMarshallableUtil.getInt( m, "ton" );
    toff = XMLMarshallableUtil.getInt( m, "toff" );
    
    Integer[] times = { total, ton, toff };
    adjustTimes(times);
    total = times[ 0 ]; ton = times[ 1 ]; toff = times[ 2 ];        
  }

  @Override
  protected void verify( Map xmap, Device d ) throws ActuatorException {

    int gpoNumber;
    try {
      Integer i = (Integer) d.getParameter( MCUParam.MCU_GPO_NUMBER );
      
      // A device without MCU_GPO_NUMBER is treated as having 0 lines, so after the warning every
      // line fails as not valid.
      if ( i == null ) {
        log.warn( "Parameter " + MCUParam.MCU_GPO_NUMBER + " not defined." );
      }
      
      gpoNumber = i == null ? 0 : i;
    }
    catch ( ParamException e ) {
      throw new ActuatorException( e.getMessage(), e );
    }

    int gpoLine = XMLMarshallableUtil.getInt( xmap, "line", -1 );

    if ( gpoLine == -1 ) {
      throw new ActuatorException( "GPO_LINE_NOT_DEFINED" );
    }

    if ( gpoLine >= 1 && gpoLine <= gpoNumber ) {
      return;
    }

    throw new ActuatorException( "GPO_LINE_NOT_VALID: " + gpoLine );
  }
}
