/*
 * Reads one sensor through the MCU's analog input and converts the raw value using a sensor built
 * from configured type, chip and id. onInit builds that sensor from the configuration, fromXMap
 * rebuilds it from a map, and toXMap writes the same three values back out. execute needs one of
 * those two to have run, since it uses the sensor and the feature's inherited number and mcu.
 */
package com.welmevio.mcu.impl.linux;

import com.welmevio.impl.hw.sensor.SensorImpl;
import com.welmevio.mcu.impl.MCUFeatureSupport;
import com.welmevio.os.io.Sensor;
import com.welmevio.os.io.SensorCalculation;
import com.welmevio.spec.mcu.MCUException;
import com.welmevio.spec.mcu.MCUFeature;
import com.welmevio.spec.mcu.SensorFeature;
import com.welmevio.util.SensorUtil;

import java.util.Map;

import net.ihg.mutil.ObjectHelper;
import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.EnumUtil;
import net.ihg.util.xmap.XMLMarshallableUtil;

public class LinuxSensorFeature extends MCUFeatureSupport implements SensorFeature{

  protected Sensor sensor;
  protected String id;
  protected Sensor.SENSOR_TYPE sensorType;
  protected SensorCalculation sensorChip;
  
  public LinuxSensorFeature() {
    super(MCUFeature.Type.SENSOR);
  }

  /* (non-Javadoc)
   * @see com.welmevio.mcu.impl.MCUFeatureSupport#onInit()
   */
  @Override
  public void onInit() {
    super.onInit();
    ConfigurationHelper ch = getConfigurationHelper();
    // The sensorType string is mapped onto the Sensor.SENSOR_TYPE enum and the chip is cast to
    // SensorCalculation, so the configured chip object must implement that interface.
    this.sensorType = EnumUtil.getEnumForString(Sensor.SENSOR_TYPE.class, ch.getString("sensorType"));
    this.sensorChip = (SensorCalculation) ch.getObject("chip");
    id = ch.getString("id");
    // When no id is configured, the raw sensorType string serves as the id, so a sensor without an
    // id is named after its type.
    if (ObjectHelper.isVoid(id)) {
      id = ch.getString("sensorType");
    }
    sensor = new SensorImpl(id, sensorType, sensorChip);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.welmevio.spec.mcu.MCUFeature#execute(java.util.Map)
   */
  public Object execute(Map<String, Object> parameters) throws MCUException {
    try {
      // Reads the analog value of the input given by the feature's number and converts it with the
      // sensor's chip and the device spec; parameters are not used.
      float f = mcu.getGPIOManagement().getADvalue(number);
      return SensorUtil.convert(sensor, f, mcu.getDevice().getSpec());
    } catch (MCUException e) {
      throw e;
    } catch (Exception e) {
      throw new MCUException(5, e.getMessage());
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.welmevio.spec.mcu.MCUFeature#getParameters()
   */
  public String[] getParameters() {
    // The reading takes no caller parameters, so there are no parameter names and no options.
    return new String[] {};
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.welmevio.spec.mcu.MCUFeature#getOptions(java.lang.String)
   */
  public Object[] getOptions(String parameter) {
    return new Object[] {};
  }

  /* (non-Javadoc)
   * @see com.welmevio.mcu.impl.MCUFeatureSupport#toXMap()
   */
  @Override
  public Map toXMap() {
    // Adds sensorType, chip and id to the base map; because id is written after onInit's fallback,
    // a round trip through fromXMap keeps the same id.
    Map m = super.toXMap();
    XMLMarshallableUtil.setEnum(m, "sensorType", sensorType);
    XMLMarshallableUtil.setObject(m, "chip", sensorChip);
    XMLMarshallableUtil.setString(m, "id", id);
    return m;
  }

  /* (non-Javadoc)
   * @see com.welmevio.mcu.impl.MCUFeatureSupport#fromXMap(java.util.Map)
   */
  @Override
  public void fromXMap(Map m) throws InvalidFormatException {
    super.fromXMap(m);
    this.sensorType = XMLMarshallableUtil.getEnum(m, "sensorType", Sensor.SENSOR_TYPE.class);
    this.sensorChip = (SensorCalculation) XMLMarshallableUtil.getObject(m, "chip");
    this.id = XMLMarshallableUtil.getString(m, "id");
    // The sensor is rebuilt from the restored values, since it is not stored in the map itself.
    sensor = new SensorImpl(id, sensorType, sensorChip);
  }

  @Override
  public Sensor getSensor() {
    return sensor;
  }
  
  /**
   * Reading is a single call, so there is nothing to stop.
   */
  public void stop() throws MCUException {
  }
}
