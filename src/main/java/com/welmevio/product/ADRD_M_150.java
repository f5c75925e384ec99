/*
 * This class sets the sensor layout for ADRD_M_150 devices. onInit lets ADRD_200Support initialise
 * first; then, unless sensors are disabled, it replaces the registered sensors with its own set.
 * The "usesBattery" configuration flag, default false, puts battery voltage on id 4. Without a
 * battery, id 2 reads PoE temperature and id 4 reads PoE voltage. Ids 5, 6 and 7 are added in both
 * cases.
 */
package com.welmevio.product;

import com.welmevio.impl.hw.sensor.BeanShellSensorCalculation;
import com.welmevio.impl.hw.sensor.SensorImpl;
import com.welmevio.os.io.Sensor;
import com.welmevio.os.io.SensorCalculation;

import net.ihg.util.ConfigurationHelper;

@SuppressWarnings("unused")
public abstract class ADRD_M_150 extends ADRD_200Support {

    protected boolean usesBattery;

    public ADRD_M_150() {
        super();
    }

    public void onInit() {
        super.onInit();

        ConfigurationHelper ch = getConfigurationHelper();
        usesBattery = ch.getBoolean("usesBattery", false);

        if (!disableSensors) {

            // Clearing after super.onInit() drops any sensors the parent registered, so only this
            // board's ids remain.
            sensors.clear();

            if (usesBattery)
                sensors.put("4", new SensorImpl("4", Sensor.SENSOR_TYPE.SENSOR_BATTERY_VOLTAGE,
                        new BeanShellSensorCalculation(SensorCalculation.CHIP_TYPE.VOLTAGE_BATTERY_BAS40_04___1_8V)));
            else {
                sensors.put("2", new SensorImpl("2", Sensor.SENSOR_TYPE.SENSOR_POE_TEMPERATURE,
                        new BeanShellSensorCalculation(SensorCalculation.CHIP_TYPE.TMP_LM60CIM3___1_8V)));
                sensors.put("4", new SensorImpl("4", Sensor.SENSOR_TYPE.SENSOR_POE_VOLTAGE,
                        new BeanShellSensorCalculation(SensorCalculation.CHIP_TYPE.VOLTAGE_POE_BAS40_04___1_8V)));
            }
            sensors.put("5", new SensorImpl("5", Sensor.SENSOR_TYPE.SENSOR_5VCC_VOLTAGE,
                    new BeanShellSensorCalculation(SensorCalculation.CHIP_TYPE.VOLTAGE_VCC_BAS40_04___1_8V)));
            sensors.put("6", new SensorImpl("6", Sensor.SENSOR_TYPE.SENSOR_VOLTAGE,
                    new BeanShellSensorCalculation(SensorCalculation.CHIP_TYPE.VOLTAGE_RESISTORS)));
            sensors.put("7", new SensorImpl("7", Sensor.SENSOR_TYPE.SENSOR_VOLTAGE,
                    new BeanShellSensorCalculation(SensorCalculation.CHIP_TYPE.VOLTAGE_RESISTORS)));

        }

    }

    protected String getGPIOType() {
        return "ADRD_M_150_GPIO";
    }

}
