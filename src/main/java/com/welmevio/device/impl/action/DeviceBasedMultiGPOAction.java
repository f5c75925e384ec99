/*
 * Drives several output lines from one action, adding a comma-separated lines list and an optional
 * highs list to the single-line GPO action. super.onInit or super.fromXMap loads the inherited
 * level and times first, and the lists are parsed afterwards. executeInDevice chooses how to send
 * by device series: one GPOMultipleOp for the 50, 150 or 60 series, otherwise one GPOOp per line.
 * shouldRun fills two per-line arrays that onInit and fromXMap size.
 */
package com.welmevio.device.impl.action;

import com.welmevio.framework.spec.ParamException;
import com.welmevio.framework.spec.actuator.ActionFuture;
import com.welmevio.framework.spec.actuator.ActuatorEvent;
import com.welmevio.framework.spec.actuator.ActuatorException;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.DeviceException;
import com.welmevio.spec.mcu.MCUParam;
import com.welmevio.spec.op.GPOMultipleOp;
import com.welmevio.spec.op.GPOOp;
import com.welmevio.spec.reader.RFIDReader;
import com.welmevio.spec.reader.RFIDReaderException;
import com.welmevio.util.CodeUtil;
import com.welmevio.util.EventUtil;
import com.welmevio.util.hashing.HashUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StringUtil;
import net.ihg.util.xmap.XMLMarshallableUtil;

public class DeviceBasedMultiGPOAction extends DeviceBasedGPOAction {

  protected int[] lines;
  protected boolean[] highs;
  /**
   * Holds the raw lines string as configured; it is used unchanged for the running context.
   */
  protected String context;
  protected String highsConf;
  private boolean[] currentValueMulti;
  private boolean[] restoreMulti;
  
  @Override
  public void onInit() {
    super.onInit();

    ConfigurationHelper ch = getConfigurationHelper();

    context = ch.getString( "lines" );
    List<String> l = StringUtil.toList( context, "," );
    
    lines = new int[ l.size() ];
    // The index advances before parsing, so an unparseable entry leaves 0 in its slot; for
    // example, "1,x,3" gives {1, 0, 3}.
    int i = 0;
    for ( String s : l ) {
      try {
        lines[ i++ ] = Integer.parseInt( s );
      }
      catch ( NumberFormatException e ) {
        e.printStackTrace();
      }
    }

    highsConf = ch.getString( "highs" );
    if ( ObjectHelper.isVoid( highsConf ) ) {
      // If no highs parameter is passed, all values are initialized with the
      // "high" parameter, resulting in all outputs with the same level.
      highs = new boolean[ lines.length ];
      for ( int j = 0; j < highs.length; j++ ) {
        highs[ j ] = high;
      }
    }
    else {
      // Boolean.parseBoolean gives true only for "true", ignoring case, so any other entry sets a
      // low level. This list may differ in length from lines.
      l = StringUtil.toList( highsConf, "," );
      highs = new boolean[ l.size() ];
      i = 0;
      for ( String s : l ) {
        try {
          highs[ i++ ] = Boolean.parseBoolean( s );
        }
        catch ( NumberFormatException e ) {
          e.printStackTrace();
        }
      }
    }
    
    currentValueMulti = new boolean[lines.length];
    restoreMulti = new boolean[lines.length];
  }

  @Override
  public ActionFuture<Object> executeInDevice( ActuatorEvent event ) {
    Device device = getDeviceOrFail( event );
    if ( device == null ) {
      return null;
    }

    try {

      // For 50 series devices the op is sent without MCU parameters, and null is returned.
      if ( CodeUtil.isTechSeries( device.getSpec(), "50" ) ) {

        // The response is not used for Tech50 readers
        device.executeOp( new GPOMultipleOp( lines, highs, ton, toff, total ) );

        return null;
      }

      if ( CodeUtil.isTechSeries( device.getSpec(), "150" ) || CodeUtil.isTechSeries( device.getSpec(), "60" ) ) {

        Map params = new HashMap();
        // Here the whole lines array, not a single int, is passed as MCU_GPO_OP_LINE.
        params.put( MCUParam.MCU_GPO_OP_LINE, lines );

        return EventUtil.wrapIntoActionFuture(
          device.executeOp( new GPOMultipleOp( lines, highs, ton, toff, total ), params ) );
      }
      
      // Other devices get one GPO op per line
      Map params = new HashMap();
      for ( int k = 0; k < lines.length; k++ ) {
        int l = lines[ k ];
        // The params map is reused, so it is cleared before each line. A line beyond the end of
        // the highs list falls back to the inherited high.
        params.clear();
        params.put( MCUParam.MCU_GPO_OP_LINE, l );
        device.executeOp( new GPOOp( l, k < highs.length ? highs[ k ] : high, ton, toff, total ), params );
      }
      return null;
    }
    catch ( DeviceException e ) {
      error( event, e );

      if ( log.isDebugEnabled() ) {
        log.debug( "", e );
      }

      return null;
    }
  }
  
  /**
   * Reads the reader's outputs, which are indexed from 0 while lines are numbered from 1, and
   * compares each one with the single inherited high level. For example, lines {1, 3}, high true
   * and outputs {true, false, false} give restoreMulti {false, true} and return true.
   */
  protected boolean shouldRun( RFIDReader reader ) throws RFIDReaderException {
    boolean run = false;
    int counter = 0;

    for ( int i : lines ) {
        currentValueMulti[counter] =  reader.getGPO()[ i - 1 ];
        if ( currentValueMulti[counter] != high ) {
          restoreMulti[counter] = true;
          run = true;
        }
        else {
          restoreMulti[counter] = false;
        }
        counter++;
    }

    return run;
  }
  
  @Override
  public long getRunningContext( ActuatorEvent event ) {

    Device d = getDeviceOrFail( event );

    // The context depends on the configured lines instead of the action class
    return HashUtil.hash64( event.getType().hashCode(), context.hashCode(), d != null ? d.hashCode() : 0 );
  }
  
    
  @Override
  public Map toXMap() {

    Map m = super.toXMap();
    // Only lines is added to the inherited keys. highs is not written, so fromXMap keeps any
    // existing array and otherwise fills it from high.
    XMLMarshallableUtil.setString( m, "lines", StringUtil.fromArray( lines, "," ) );
    return m;
  }

  @Override
  public void fromXMap( Map m ) throws InvalidFormatException {

    super.fromXMap( m );

    String tmp = XMLMarshallableUtil.getString( m, "lines" );
    context = tmp;
    List<String> l = StringUtil.toList( tmp, "," );
    lines = new int[ l.size() ];
    int i = 0;
    for ( String s : l ) {
      try {
        lines[ i++ ] = Integer.parseInt( s );
      }
      catch ( NumberFormatException e ) {
        e.printStackTrace();
      }
    }

    // Existing highs are kept when their length matches the lines. Otherwise they are copied by
    // position and padded with high; for example, {true, false} with three lines and high true
    // becomes {true, false, true}.
    if ( highs == null || highs.length != lines.length ) {
      boolean[] old = highs;
      highs = new boolean[ lines.length ];
      for ( int j = 0; j < highs.length; j++ ) {
        highs[ j ] = old != null && j < old.length ? old[ j ] : high;
      }
    }
    currentValueMulti = new boolean[ lines.length ];
    restoreMulti = new boolean[ lines.length ];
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

    String tmp = XMLMarshallableUtil.getString( xmap, "lines" );
    List<String> l = StringUtil.toList( tmp, "," );
    int[] checked = new int[ l.size() ];
    int i = 0;
    for ( String s : l ) {
      try {
        // Parsed values are written into a separate array sized to the given list.
        checked[ i++ ] = Integer.parseInt( s );
      }
      catch ( NumberFormatException e ) {
        e.printStackTrace();
      }
    }

    // -1 fails as not defined. 0, which includes any entry that failed to parse, or a line above
    // the device count, fails as not valid; for example, "1,5" on a 4-line device is rejected.
    for ( i = 0; i < checked.length; i++ ) {

      if ( checked[ i ] == -1 ) {
        throw new ActuatorException( "GPO_LINE_NOT_DEFINED" );
      }

      if ( checked[ i ] == 0 || checked[ i ] > gpoNumber ) {
        throw new ActuatorException( "GPO_LINE_NOT_VALID" );
      }
    }
  }

  @Override
  public String toString() {
    return "DeviceBasedMultiGPOAction[line:" + Arrays.toString( lines ) + "]";
  }
}
