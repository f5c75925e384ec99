package com.welmevio.os.io;

/**
 * A sensor of a device: what it measures and the chip formula that turns a raw reading into that
 * magnitude.
 */
public interface Sensor {

	/** Units of the measured magnitudes. */
	public static enum Unit {
		VOLT("V"),
		CELSIUS("ºC"),
		PERCENT("%"),
		LUX("lx"),
		AMPERE("A"),
		METER("m");

		private final String symbol;

		private Unit(String symbol) {
			this.symbol = symbol;
		}

		public String getSymbol() {
			return symbol;
		}
	}

	/** What a sensor measures, with its unit. */
	public static enum SENSOR_TYPE {
		SENSOR_VOLTAGE(Unit.VOLT),
		SENSOR_5VCC_VOLTAGE(Unit.VOLT),
		SENSOR_POE_VOLTAGE(Unit.VOLT),
		SENSOR_BATTERY_VOLTAGE(Unit.VOLT),
		SENSOR_BATTERY_CAPACITY(Unit.PERCENT),
		SENSOR_CONSUMPTION(Unit.AMPERE),
		SENSOR_TEMPERATURE(Unit.CELSIUS),
		SENSOR_AUX_TEMPERATURE(Unit.CELSIUS),
		SENSOR_IC_TEMPERATURE(Unit.CELSIUS),
		SENSOR_POE_TEMPERATURE(Unit.CELSIUS),
		SENSOR_HUMIDITY(Unit.PERCENT),
		SENSOR_LIGHT(Unit.LUX);

		private final Unit unit;

		private SENSOR_TYPE(Unit unit) {
			this.unit = unit;
		}

		public Unit getUnit() {
			return unit;
		}
	}

	String getId();

	SENSOR_TYPE getType();

	SensorCalculation getSensorCalculator();
}
