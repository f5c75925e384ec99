// Stand-in for the ThingMagic Mercury API (com.thingmagic), which no registry serves. The reader
// module is a device, so this is a simulated reader (see Reader). This part simulates the serial
// line: the module answers only while the host port and the module use the same baud rate.
package com.thingmagic;

public class SerialReader extends Reader {

	/** Prints each frame in hex, as sent (tx) or received. */
	public static final TransportListener simpleTransportListener = new TransportListener() {
		public void message(boolean tx, byte[] data, int timeout) {
			System.out.println((tx ? "Sending: " : "Received: ") + SimulatedTag.hex(data));
		}
	};

	private int moduleBaudRate = 115200;
	private int[] probeRates;
	private final SerialTransport transport = new SerialTransport() {
		private int rate = 115200;

		public int getBaudRate() {
			return rate;
		}

		public void setBaudRate(int rate) {
			this.rate = rate;
		}
	};

	protected SerialReader(String uri) throws ReaderException {
		super(uri);
	}

	public SerialTransport getSerialTransport() {
		return transport;
	}

	@Override
	void checkLink() throws ReaderException {
		if (transport.getBaudRate() != moduleBaudRate) throw new ReaderException("Timeout: no answer from module at " + transport.getBaudRate() + " baud");
	}

	/** Probes /reader/probeBaudRates (if set) for the module's rate before connecting. */
	@Override
	public void connect() throws ReaderException {
		if (probeRates != null) {
			for (int rate : probeRates) {
				if (rate == moduleBaudRate) transport.setBaudRate(rate);
			}
		}
		super.connect();
	}

	@Override
	public synchronized void paramSet(String key, Object value) throws ReaderException {
		if (key.equals("/reader/probeBaudRates")) {
			probeRates = (int[]) value;
			return;
		}
		if (key.equals("/reader/baudRate")) {
			cmdSetBaudRate((Integer) value);
			setSerialBaudRate((Integer) value);
			return;
		}
		super.paramSet(key, value);
	}

	@Override
	public synchronized Object paramGet(String key) throws ReaderException {
		if (key.equals("/reader/probeBaudRates")) return probeRates;
		if (key.equals("/reader/baudRate")) {
			checkLink();
			return moduleBaudRate;
		}
		return super.paramGet(key);
	}

	/** Tells the module to use rate; the host port keeps its rate until setSerialBaudRate. */
	public synchronized void cmdSetBaudRate(int rate) throws ReaderException {
		checkLink();
		if (rate <= 0) throw new ReaderException("Invalid baud rate: " + rate);
		moduleBaudRate = rate;
	}

	/** Changes the host port's rate. */
	public synchronized void setSerialBaudRate(int rate) throws ReaderException {
		if (rate <= 0) throw new ReaderException("Invalid baud rate: " + rate);
		transport.setBaudRate(rate);
	}
}
