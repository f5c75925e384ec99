package com.welmevio.gpio;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.welmevio.os.io.GPIOManagement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Java side of the board's native GPIO library (libwelmevio-gpio, through JNA). The library
 * watches GPI lines on its own thread, runs GPI actions (GPO sequences and GPI to GPO mirrors)
 * without the JVM, and calls back on GPI changes. Lines are numbered as in the GPIO management,
 * whose pin names are what the native library takes (found on jna.library.path).
 */
public class LinuxGPIONativeLib {

	/** Called with the names and values (0/1) of the GPIs that changed. */
	public interface GpiChangeInterruption extends Callback {
		void callback(Pointer gpi_names, Pointer gpi_values, int length);
	}

	/** Called when a GPI action changed the GPOs: the GPI, the new GPO state and the GPI state. */
	public interface GpoStateInterruption extends Callback {
		void callback(String gpi, Pointer gpos_value, Pointer gpos_name, int array_length, Pointer gpis, Pointer gpis_val, int gpis_length);
	}

	interface Native_ extends Library {
		int gpio_start(int debug);

		int gpio_stop();

		void gpio_debug(int level);

		int gpio_add_gpis(String[] names, int length);

		int gpio_delete_gpis();

		int gpio_get(String name);

		int gpio_set(String name, int value);

		int gpio_add_action(String[] gpis, int gpisLength, String[] gpos, int gposLength, int[] seq, int seqLength);

		int gpio_add_mirror_action(String[] gpis, int gpisLength, String[] gpos, int gposLength);

		int gpio_delete_actions();

		void gpio_register_gpi_change(GpiChangeInterruption cb);

		void gpio_register_gpo_state(GpoStateInterruption cb);
	}

	private static LinuxGPIONativeLib instance;

	private final Native_ lib;
	private GPIOManagement gpio;
	private final Set<Integer> gpis = new LinkedHashSet<Integer>();
	private final List<String> actions = new ArrayList<String>();
	/** Kept referenced so the callbacks are not collected while the native side holds them. */
	private GpiChangeInterruption gpiChange;
	private GpoStateInterruption gpoState;

	private LinuxGPIONativeLib() {
		lib = Native.load("welmevio-gpio", Native_.class);
	}

	/** The library, loaded on first use; UnsatisfiedLinkError when the board has none. */
	public static synchronized LinuxGPIONativeLib getInstance() {
		if (instance == null) {
			instance = new LinuxGPIONativeLib();
		}
		return instance;
	}

	/** The GPIO management that names the lines. */
	public void setGPIOManagement(GPIOManagement gpio) {
		this.gpio = gpio;
	}

	private String gpi(int line) {
		return name(line, false);
	}

	private String gpo(int line) {
		return name(line, true);
	}

	private String name(int line, boolean out) {
		if (gpio == null) {
			throw new IllegalStateException("No GPIO management set");
		}
		String n = gpio.getGPIOPinName(line, out);
		if (n == null) {
			throw new IllegalArgumentException("Unknown " + (out ? "GPO" : "GPI") + " line: " + line);
		}
		return n;
	}

	private String[] gpiNames(Collection<Integer> lines) {
		String[] ret = new String[lines.size()];
		int i = 0;
		for (int l : lines) {
			ret[i++] = gpi(l);
		}
		return ret;
	}

	private String[] gpoNames(Collection<Integer> lines) {
		String[] ret = new String[lines.size()];
		int i = 0;
		for (int l : lines) {
			ret[i++] = gpo(l);
		}
		return ret;
	}

	private static void check(int ret, String what) {
		if (ret < 0) {
			throw new IllegalStateException("Native GPIO " + what + " failed: " + ret);
		}
	}

	public void start() {
		start(false);
	}

	/** Starts watching the registered GPIs and running the actions. */
	public synchronized void start(boolean debug) {
		check(lib.gpio_start(debug ? 1 : 0), "start");
	}

	public synchronized void stop() {
		check(lib.gpio_stop(), "stop");
	}

	/** 0 disables the native debug messages, 1 to 3 raise their detail. */
	public void debug(int level) {
		lib.gpio_debug(level);
	}

	/** Watches these GPIs, replacing the ones watched before. */
	public synchronized void addGPIs(Collection<Integer> lines) {
		String[] names = gpiNames(lines);
		check(lib.gpio_add_gpis(names, names.length), "add GPIs");
		gpis.clear();
		gpis.addAll(lines);
	}

	public synchronized Collection<Integer> getGPIs() {
		return Collections.unmodifiableSet(new LinkedHashSet<Integer>(gpis));
	}

	public synchronized String listGPIs() {
		List<String> l = new ArrayList<String>();
		for (int line : gpis) {
			l.add(line + ":" + gpi(line));
		}
		return l.toString();
	}

	public synchronized void deleteGPIs() {
		check(lib.gpio_delete_gpis(), "delete GPIs");
		gpis.clear();
	}

	public boolean getGPI(int line) {
		int v = lib.gpio_get(gpi(line));
		check(v, "get GPI " + line);
		return v != 0;
	}

	public boolean getGPO(int line) {
		int v = lib.gpio_get(gpo(line));
		check(v, "get GPO " + line);
		return v != 0;
	}

	public void setGPO(int line, boolean high) {
		check(lib.gpio_set(gpo(line), high ? 1 : 0), "set GPO " + line);
	}

	/** When one of the GPIs rises, the GPOs run through the sequence of states (bit n = GPO n). */
	public synchronized void addGPIAction(Collection<Integer> gpiLines, Collection<Integer> gpoLines, List<Integer> seq) {
		String[] in = gpiNames(gpiLines);
		String[] out = gpoNames(gpoLines);
		int[] s = new int[seq.size()];
		for (int i = 0; i < s.length; i++) {
			s[i] = seq.get(i);
		}
		check(lib.gpio_add_action(in, in.length, out, out.length, s, s.length), "add GPI action");
		actions.add("action " + gpiLines + " -> " + gpoLines + " " + seq);
	}

	/** Each GPI is copied onto the GPO in the same position. */
	public synchronized void addGPIMirrorAction(Collection<Integer> gpiLines, Collection<Integer> gpoLines) {
		String[] in = gpiNames(gpiLines);
		String[] out = gpoNames(gpoLines);
		check(lib.gpio_add_mirror_action(in, in.length, out, out.length), "add GPI mirror");
		actions.add("mirror " + gpiLines + " -> " + gpoLines);
	}

	public synchronized String listGPIActions() {
		return actions.toString();
	}

	public synchronized void deleteGPIActions() {
		check(lib.gpio_delete_actions(), "delete GPI actions");
		actions.clear();
	}

	public synchronized void registerGPIChange(GpiChangeInterruption cb) {
		gpiChange = cb;
		lib.gpio_register_gpi_change(cb);
	}

	public synchronized void registerGPIAction(GpoStateInterruption cb) {
		gpoState = cb;
		lib.gpio_register_gpo_state(cb);
	}
}
