/*
 * Groups several device actions and runs each of them against the same event. Child actions are
 * built from the configured action list through ClassFactoryManager in onInit, or read back from a
 * serialized map in fromXMap. Both paths then recompute the largest child duration. verify
 * forwards to every child and stops at the first failure.
 */
package com.welmevio.device.impl.action;

import com.welmevio.framework.spec.actuator.ActionFuture;
import com.welmevio.framework.spec.actuator.ActuatorEvent;
import com.welmevio.framework.spec.actuator.ActuatorException;
import com.welmevio.spec.device.Device;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ClassFactoryManager;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.xmap.XMLMarshallableUtil;

public class DeviceBasedMultiAction extends DeviceActionSupport {

  /**
   * This is a HashSet, so run order follows hashing rather than configuration order, and children
   * that are equal by equals are kept only once.
   */
  protected Set<DeviceActionSupport> actions = new HashSet<DeviceActionSupport>();
  private long duration;

  public DeviceBasedMultiAction() {
    super( false );
  }

  @Override
  public void onInit() {
    super.onInit();

    ConfigurationHelper ch = getConfigurationHelper();
    List<Map> l = ch.getList( "actions", "action" );

    if ( l != null ) {
  
      for ( Map m : l ) {      
        DeviceActionSupport tmp = (DeviceActionSupport) ClassFactoryManager.getGlobal().
          getInstance( m );
  
        actions.add( tmp );
      }
    }

    // The largest child duration is computed here and in fromXMap. For example, children of 1000 and 2000
    // give 2000.
    duration = 0;
    
    // Children must be loaded before this loop runs; an empty set leaves the duration at 0.
    for( DeviceActionSupport action : actions ) {
      long d = action.getExpectedDuration();
      if ( d > duration ) {
        duration = d;
      }
    }
  }

  @Override
  public ActionFuture<Object> executeInDevice( ActuatorEvent event ) {
    Device device = getDeviceOrFail( event );
    if ( device == null ) {
      return null;
    }

    for ( DeviceActionSupport action : actions ) {
      if ( debug ) {
        log.info( "MultiAction. Executing action: " + action.getID() );
      }
      // Children are called through executeInDevice directly, so the semaphore handling in their
      // executeQueued is skipped and their futures are discarded; the group itself returns null.
      action.executeInDevice( event );
    }

    return null;
  }

  @Override
  public long getExpectedDuration() {
    // Return the maximum expected duration of the internal actions as an approximate
    // value. 
    return duration;
  }

  @Override
  public Map toXMap() {

    Map m = super.toXMap();
    XMLMarshallableUtil.setMapOfMarshallables( m, "actions", "action", actions );
    return m;
  }

  @Override
  public void fromXMap( Map m ) throws InvalidFormatException {

    Collection<DeviceActionSupport> col = XMLMarshallableUtil.
      getMapOfMarshallables( m, "actions", "action" );

    // The set is replaced rather than merged, so a reload drops children from earlier
    // configuration.
    actions.clear();
    actions.addAll( col );

    duration = 0;
    for( DeviceActionSupport action : actions ) {
      long d = action.getExpectedDuration();
      if ( d > duration ) {
        duration = d;
      }
    }
  }

  @Override
  protected void verify( Map xmap, Device d ) throws ActuatorException {

    for ( DeviceActionSupport das : actions ) {
      das.verify( xmap, d );
    }
  }
}
