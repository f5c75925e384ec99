/*
 * Carries one sensor reading (the sensor description, its value and a feature number) as a device
 * event. toXMap writes them beside the base event fields under "sensor", "value" and "number".
 * fromXMap reads the same keys back after the base fields.
 */
package com.welmevio.device.impl;

import com.welmevio.impl.hw.sensor.BeanShellSensorCalculation;
import com.welmevio.impl.hw.sensor.SensorImpl;
import com.welmevio.os.io.Sensor;
import com.welmevio.os.io.SensorCalculation;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.event.SensorEvent;
import com.welmevio.spec.message.DeviceMessage;
import com.welmevio.util.LogUtil;
import com.welmevio.util.MessageUtil;

import java.util.Map;

import net.ihg.framework.message.Message;
import net.ihg.framework.message.MessageException;
import net.ihg.util.ClassFactoryUtil;
import net.ihg.util.xmap.XMLMarshallable;
import net.ihg.util.xmap.XMLMarshallableUtil;

@SuppressWarnings("unchecked")
public class DefaultSensorEvent
  extends DefaultDeviceEvent
  implements SensorEvent
{
  static{
    ClassFactoryUtil.getObject("SENSOR_EVENT");
  }
  
  /**
   * These fields are package-private, so classes in this package can set them directly without the
   * setters.
   */
  Sensor sensor;
  double value;
  int    featureId;
  
  public String toString()
  {
    // The feature number is left out of this text.
    return "Event[" + type + "] value: " + value + " sensor[" + sensor 
      + "]";
  }


  public Sensor getSensor()
  {
    return sensor;
  }

  public double getValue()
  {
    return value;
  }

  public void setSensor(Sensor s)
  {
    this.sensor = s;
  }

  public void setValue(double value)
  {
    this.value = value;
  }

  public Map toXMap()
  {
    Map m = super.toXMap();
    
    // The sensor must also implement XMLMarshallable, or this cast fails.
    XMLMarshallableUtil.setObject(m, "sensor", (XMLMarshallable)sensor);
    XMLMarshallableUtil.setInt(m, "number", featureId);
    XMLMarshallableUtil.setDouble(m, "value", value);
    return m;
  }
  
  public void fromXMap(Map m)
  {
    super.fromXMap(m);
    
    // The sensor is read back as SensorImpl. A missing description only logs a warning, and value
    // and number are still read, so the event can end up with a null sensor.
    sensor = (SensorImpl) XMLMarshallableUtil.getObject(m, "sensor");
    
    if(sensor == null){
      LogUtil.logWithFrequency(this.getClass().getName() + "SENSOR_MISSING", 200,
          "Sensor description missing.", 3);
    }
    
    value = XMLMarshallableUtil.getDouble(m, "value", true);
    // 0 is passed as the fallback for a missing number.
    featureId = XMLMarshallableUtil.getInt(m, "number", 0);
  }
  
  
  public Message getMessage()
    throws MessageException
  {
    return super.getMessage();
  }

  /**
   * Builds a battery-level reading of 56.0, leaving the feature number at its default 0. It
   * converts the event to a device message, sets the device and network ids on it and prints the
   * message text.
   */
  public static void main(final String[] args)
  {
    try{
      DefaultSensorEvent e = new DefaultSensorEvent();
      e.advannetId = "AdvanNet-instance-00:00:5e:00:53:01-3161";
      e.setDeviceId("tower@1");
      e.type = DeviceEvent.EventType.SENSOR;
      e.setSensor(new SensorImpl("BATTERY_LEVEL", Sensor.SENSOR_TYPE.SENSOR_BATTERY_CAPACITY, 
          new BeanShellSensorCalculation(SensorCalculation.CHIP_TYPE.VOLTAGE_BATTERY_BAS40_04___1_8V)));
      e.setValue(56.0);
      
      DeviceMessage m = (DeviceMessage) e.getMessage();
      
      m.setDeviceId("tower@1");
      m.setAdvanNetId("AdvanNet-instance-00:00:5e:00:53:01-3161");
      
      System.out.println(MessageUtil.toString(m, true));
    }
    catch(Exception e){
      e.printStackTrace();
    }
  }


  @Override
  public int getFeatureId() {
    return featureId;
  }
  
  public void setFeatureId(int id){
    this.featureId = id;
  }
}
