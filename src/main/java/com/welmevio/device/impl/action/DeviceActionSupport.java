package com.welmevio.device.impl.action;

import com.welmevio.framework.spec.actuator.ActionFuture;
import com.welmevio.framework.spec.actuator.ActuatorEvent;
import com.welmevio.framework.spec.actuator.ActuatorException;
import com.welmevio.framework.spec.event.EventBaseType;
import com.welmevio.reader.impl.action.NonReentrantActionSupport;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.util.DeviceUtil;
import com.welmevio.util.hashing.HashUtil;

import java.util.Map;
import java.util.concurrent.Semaphore;

import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;

/**
 * This class is intended as an easy way to execute actions inside devices.
 * Subclasses need to implement the method {@link #executeInDevice(ActuatorEvent)}.
 * 
 */
public abstract class DeviceActionSupport extends NonReentrantActionSupport {

  protected static ClassLog log = ClassLogFactory.getLog( "[DEVICE.ACTION]" );
  
  /**
   * This semaphore will be acquired only by those actions constructed with
   * "blockOtherTasks" set.
   */
  protected static Semaphore deviceSemaphore = new Semaphore(1);
  
  /**
   * Fixed at construction; decides whether executeQueued takes the shared device semaphore.
   */
  private boolean blockOtherTasks;

  /**
   * Constructor
   * 
   * @param blockOtherTasks Whether the DeviceAction should block other tasks or not.
   */
  public DeviceActionSupport( boolean blockOtherTasks ) {
    this.blockOtherTasks = blockOtherTasks;
  }

  @Override
  public void onInit() {
    super.onInit();
    getConfigurationHelper();
  }

  /**
   * Subclasses need to implement this method to do their action.
   * 
   * @param event The action's related event
   * @return The future to be returned by executeQueued
   */
  public abstract ActionFuture executeInDevice( ActuatorEvent event );

  protected abstract void verify( Map xmap, Device d ) throws ActuatorException;
  
  /**
   * Runs the action in the device. When "blockOtherTasks" is set, the shared device
   * semaphore is held while the action runs. Any error is logged and null is returned.
   */
  @Override
  public ActionFuture executeQueued( ActuatorEvent event ) {

    // Records whether a permit was actually obtained, so the finally block releases only what was
    // acquired. If acquire is interrupted, nothing is released.
    boolean taken = false;
    try {
      if ( blockOtherTasks ) {
        // The semaphore is static with one permit, so at most one blocking action runs at a time
        // across all device actions. Non-blocking actions never wait on it.
        deviceSemaphore.acquire(); taken = true;
      }
      return executeInDevice( event );
    }
    catch ( Exception e ) {
      error( event, e ); log.error( "", e );
      return null;
    }
    finally {
      if ( taken ) {
        deviceSemaphore.release();
      }
    }
  }

  /**
   * Uses the event's device ID when the event is a DeviceEvent, and otherwise falls back to the
   * single known device. The result can still be null, and callers check for that.
   */
  public Device getDeviceOrFail( ActuatorEvent event ) {

    Device d = null;
    if ( event instanceof DeviceEvent ) {
      d = DeviceUtil.getDeviceByID( ( (DeviceEvent) event ).getDeviceIdStatic() );
    }
    if ( d == null ) {
      d = DeviceUtil.getTheOnlyDeviceWithoutFail();
    }

    // This warning is written only when debug logging is enabled.
    if ( d == null && log.isDebugEnabled() ) {
      log.warn( "No device found in event[" + event.getType() + "] context. Event ctx: " + event );
    }

    return d;
  }

  @Override
  public boolean isCompatible( EventBaseType type ) {
    // Accepts every event type.
    return true;
  }

  @Override
  public long getRunningContext( ActuatorEvent event ) {

    // Combines action class, event type and device, so the same action on two devices gets two
    // contexts. A missing device hashes as 0.
    Device d = getDeviceOrFail( event );
    return HashUtil.hash64( getClass().hashCode(), event.getType().hashCode(),
      d != null ? d.hashCode() : 0 );
  }

  @Override
  public void stop() {
  }

  protected void error( ActuatorEvent event, Exception e ) {

    Device d = getDeviceOrFail( event );
    log.error( "Error executing action[" + getID() + "] in device: " + ( d == null ? "" : d.getID() )
      + ". Error msg: " + e.getMessage(), e );
  }

  @Override
  public void verify( Map xmap, Map<String, Object> ctx ) throws ActuatorException {

    // The device comes from the DEVICE_ID context entry, not from an event. A missing device fails
    // here before the subclass check runs.
    Device d = DeviceUtil.getDeviceByID( (String) ctx.get( "DEVICE_ID" ) );
    if ( d == null ) {
      throw new ActuatorException( "DEVICE_NOT_FOUND_IN_CONTEXT" );
    }

    verify( xmap, d );
  }

  @Override
  public String toString() {
    return "DeviceAction: " + getClass().getName();
  }
}
