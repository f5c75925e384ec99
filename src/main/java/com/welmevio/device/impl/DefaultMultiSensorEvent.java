/*
 * Holds a list of sensor readings, each a sensor description, a feature number and a value, as one
 * device event. toXMap adds a "sensors" map to the base event map, with one "sensor" child per
 * reading. fromXMap rebuilds the readings from that layout after the base fields, so both must
 * keep the keys "def", "number" and "value" in step. Readings are appended through addSensor and
 * exposed read-only through getData.
 */
package com.welmevio.device.impl;

import com.welmevio.impl.hw.sensor.BeanShellSensorCalculation;
import com.welmevio.impl.hw.sensor.SensorImpl;
import com.welmevio.os.io.Sensor;
import com.welmevio.os.io.SensorCalculation;
import com.welmevio.spec.event.DeviceEvent;
import com.welmevio.spec.event.MultiSensorEvent;
import com.welmevio.spec.message.DeviceMessage;
import com.welmevio.util.LogUtil;
import com.welmevio.util.MessageUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ihg.framework.message.Message;
import net.ihg.framework.message.MessageException;
import net.ihg.framework.message.MessageManager;
import net.ihg.util.ClassFactoryUtil;
import net.ihg.util.xmap.XMLMarshallable;
import net.ihg.util.xmap.XMLMarshallableUtil;
import net.ihg.util.xmap.XMapManager;
import net.ihg.util.xmap.XMapUtil;

@SuppressWarnings("unchecked")
public class DefaultMultiSensorEvent
  extends DefaultDeviceEvent
  implements MultiSensorEvent
{
  static{
    ClassFactoryUtil.getObject("MULTI_SENSOR_EVENT");
  }
  
  /**
   * Readings stay in insertion order and duplicates are kept; toXMap and fromXMap both walk them
   * in that order.
   */
  private Collection<SensorData> data = new ArrayList<SensorData>();
  
  public String toString()
  {
    return "Event[" + type + "] sensors[" + getData() 
      + "]";
  }



  public void addSensor(SensorData data)
  {
    this.data.add(data);
  }
  
  /**
   * Returns a read-only view, not a copy, so readings added later still show through it.
   */
  public Collection<SensorData> getData()
  {
    return Collections.unmodifiableCollection(data);
  }
  
  public Map toXMap()
  {
    Map m = super.toXMap();
    Map mm = new HashMap();
    
    for(SensorData sd : data){
      Map tmp = new HashMap();
    
      // The sensor is stored as a nested marshallable object, so any Sensor placed in a reading
      // must also implement XMLMarshallable or this cast fails.
      XMLMarshallableUtil.setObject(tmp, "def", (XMLMarshallable)sd.getSensor());
      XMLMarshallableUtil.setInt(tmp, "number", sd.getFeatureID());
      XMLMarshallableUtil.setDouble(tmp, "value", sd.getValue());
      XMapUtil.addMultipleChild(mm, "sensor", tmp);
    }
    
    m.put("sensors", mm);
    return m;
  }
  
  public void fromXMap(Map m)
  {
    super.fromXMap(m);

    List<Map> l = XMapUtil.getMultipleChild(m, "sensors", "sensor");
    
    // A null list means no "sensor" children were found, and no readings are added.
    if(l != null){
      for(Map tmp : l){
        // The def entry is cast to SensorImpl, so only that implementation can be read back here.
        final SensorImpl sensor = (SensorImpl) XMLMarshallableUtil.getObject(tmp, "def");
        
        if(sensor != null){
          final double v = XMLMarshallableUtil.getDouble(tmp, "value", true);
          final int n = XMLMarshallableUtil.getInt(tmp, "number", 0);
          
          // The anonymous reading captures the final locals v, n and sensor, so each entry keeps
          // its own values.
          this.addSensor(new SensorData(){
            public double getValue() { return v; }
            public Sensor getSensor() { return sensor;  }
            public int getFeatureID() {return n; }
          });
        }
        else{
          // Entries without a def are skipped rather than added with a null sensor, and the
          // warning goes through logWithFrequency.
          LogUtil.logWithFrequency(this.getClass().getName() + "SENSOR_MISSING", 200,
              "Sensor description missing.", 3);
        }
      }
    }
  }
  
  public Message getMessage()
    throws MessageException
  {
    return super.getMessage();
  }

  /**
   * Builds an event with two readings, feature 1 at 56.0 and feature 2 at 5.2, and turns it into a
   * device message. It prints the message text, then parses that text back through the default
   * parser and the message factory and prints the result, so toXMap and fromXMap run together.
   */
  public static void main(final String[] args)
  {
    try{
      DefaultMultiSensorEvent e = new DefaultMultiSensorEvent();
      e.advannetId = "AdvanNet-instance-00:00:5e:00:53:01-3161";
      e.setDeviceId("tower@1");
      e.type = DeviceEvent.EventType.MULTI_SENSOR;
      
      e.addSensor(new SensorData()
      {

        @Override
        public double getValue() {
          return 56.0;
        }

        @Override
        public int getFeatureID() {
          return 1;
        }

        @Override
        public Sensor getSensor() {
          return new SensorImpl("BATTERY_LEVEL", Sensor.SENSOR_TYPE.SENSOR_BATTERY_CAPACITY, 
              new BeanShellSensorCalculation(SensorCalculation.CHIP_TYPE.VOLTAGE_BATTERY_BAS40_04___1_8V));
        }
      });

      e.addSensor(new SensorData()
      {

        @Override
        public double getValue() {
          return 5.2;
        }

        @Override
        public int getFeatureID() {
          return 2;
        }

        @Override
        public Sensor getSensor() {
          return new SensorImpl("5VCC_LEVEL", Sensor.SENSOR_TYPE.SENSOR_5VCC_VOLTAGE, 
              new BeanShellSensorCalculation(SensorCalculation.CHIP_TYPE.VOLTAGE_BATTERY_BAS40_04___1_8V));
        }
      });
      
      DeviceMessage m = (DeviceMessage) e.getMessage();
      m.setDeviceId("tower@1");
      m.setAdvanNetId("AdvanNet-instance-00:00:5e:00:53:01-3161");
      
      String mm = MessageUtil.toString(m, true);
      
      System.out.println(mm);
      
      Map xmap = XMapManager.getDefaultParser().loadFromString(mm, true);
      XMLMarshallable loaded = MessageManager.getMessageFactory().fromXMap(xmap);
      
      System.out.println(loaded);
    }
    catch(Exception e){
      e.printStackTrace();
    }
  }
}
