/*
 * Configures GPIO, AD and PWM access on AM335X boards through Linux sysfs files and shell
 * commands. onInit works out whether the board is the black or white variant and whether the
 * kernel version starts with 4.14. It then picks default file templates for AD values and PWM
 * control, builds PWM objects from the "pwms" configuration, and maps in/out numbers to pin names.
 * init fills each ADPin's value file from the AD template. initPWM turns the PWM templates into
 * concrete paths by scanning sysfs directories and then substituting each PWM's id. The isBBB and
 * isKernel_4_14 flags are set only in onInit, so both later methods rely on it having run first.
 */
package com.welmevio.os.io;

import com.welmevio.os.OSUtil;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.event.AdvanNetEvent;
import com.welmevio.util.AdvanNetUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.ihg.util.ClassFactoryManager;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.FileUtil;
import net.ihg.util.StreamUtil;
import net.ihg.util.StringUtil;

/**
 * A Linux based GPIO for Texas Instruments AM335X based (Beaglebone boards).
 */
public class TIAM335XManagement extends LinuxBasedGPIOManagement {
	
	/**
	 * Memory range reported by a white BB
	 */
	private static final int WHITE_MEM_MIN = 250000;
	/**
	 * Both bounds are exclusive: memKb must lie strictly between 250000 and 270000, so 260000
	 * counts as white while exactly 270000 does not.
	 */
	private static final int WHITE_MEM_MAX = 270000;
	/**
	 * Memory range reported by a black BB
	 */
	private static final int BLACK_MEM_MIN = 480000;
	/**
	 * A value between the two ranges, such as 400000, matches neither board, so onInit throws and
	 * falls back to the "bbb" parameter.
	 */
	private static final int BLACK_MEM_MAX = 540000;

	/**
	 * Map of pins for IN
	 */
	protected Map<Integer, String> inToPins = new HashMap<>();
	/**
	 * Map of pins for OUT 
	 */
	protected Map<Integer, String> outToPins = new HashMap<>();

	/**
	 * Whether this is a BeagleBone Black (true) or White (false)
	 */
	private boolean isBBB;
	
	/**
	 * On a black BB, AD lines are shifted by one when building the value file name
	 */
	private boolean fixADCNames;
	
	/**
	 * OS command to identify the memory size
	 */
	private String totalMemoryCommand;

	/**
	 * Set in onInit when os.version starts with "4.14". It makes initPWM run config-pin and
	 * discover a pwmchip directory instead of rewriting fixed default paths.
	 */
	private boolean isKernel_4_14 = false;
    /**
     * Command to enable the PWM
     */
    private String exportPWMCommand;
    /**
     * File system path to the directory where pwm are created 
     */
    private String PWMDir;
    /**
     * The pwm number that must be created to activate it
     */
    private String PWMExport;
    
	public TIAM335XManagement() {}
	
	
	@Override
	public void onInit() {
		super.onInit();
		
		ConfigurationHelper ch = getConfigurationHelper();
		// When supportBBW is off, no memory command runs and the board is taken to be black.
		boolean supportBBW = ch.getBoolean("supportBBW", false);
		if (supportBBW) {
			totalMemoryCommand = ch.getString("totalMemoryCommand","/home/welmevio/bin/get_total_mem.sh");
			
			try {
				// The first reader's text goes straight into Integer.parseInt, so any non-numeric
				// output throws and ends in the catch block below.
				BufferedReader []br = OSUtil.runOSCommandX (totalMemoryCommand);
				String mem = FileUtil.readerToString(br[0]);
				int memKb = Integer.parseInt(mem);
				if (memKb > WHITE_MEM_MIN && memKb < WHITE_MEM_MAX) {
					//white
					isBBB = false;
				} else if (memKb > BLACK_MEM_MIN && memKb < BLACK_MEM_MAX) {
					//black
					isBBB = true;
				} else {
					// Throwing here reuses the catch path, so an unrecognised memory size gets the
					// same fallback as a failed command.
					throw new Exception("Unknwon memory value: " + memKb);
				}
				
				log.info ("BeagleBone " + (isBBB ? "black" : "white") + " detected." );
			
			} catch (Exception e) {
				//unable to identify who we are, use parameter
				isBBB = ch.getBoolean("bbb", false);
				// The fallback "bbb" defaults to false, so an unidentified board is treated as
				// white unless configured otherwise.
				log.warn("Unable to identify whether the BB is white or black: " + e.getMessage());
				if (log.isDebugEnabled()) {
					log.warn("", e);
				}
				log.info ("Using predefined value: " + (isBBB ? "black" : "white") );
			}
		} else {
			isBBB = true;
		}
	
		// A version beginning "4.14" sets the flag; "4.19" or "4.1" does not, because only the
		// literal prefix is compared.
		String mem = System.getProperty("os.version");
		log.info("Kernel version is " + mem);
		if (mem.startsWith("4.14")) {
			isKernel_4_14 = true;
		}
		
		// The template keeps a ${pin} placeholder that init fills for each AD pin. The black and
		// white defaults point at different sysfs drivers.
		if (useBBADC) {
			if (isBBB) {
				adValueFile = ch.getString("adValueFile", "/sys/bus/iio/devices/iio:device0/in_voltage${pin}_raw");
			} else {
				adValueFile = ch.getString("adValueFile", "/sys/devices/platform/omap/tsc/ain${pin}");
			}
		}
		
		// This defaults to true, so on a black board init shifts every AD line down by one when it
		// builds the file name.
		fixADCNames = ch.getBoolean("fixADCNames", true);
		
		if (isKernel_4_14 ) {
			// On 4.14 only the export command and the search root are set here. pwmFreqFile,
			// pwmDutyCycleFile and pwmRunFile stay unset until initPWM finds the real directories.
			exportPWMCommand = ch.getString("exportPWMCommand", "config-pin P9.14 pwm");
			PWMDir = ch.getString("PWMDir", "/sys/devices/platform/ocp/48302000.epwmss/48302200.pwm/pwm");
			PWMExport = ch.getString("PWMExport", "0");
			pwmUsePeriod = ch.getBoolean("pwmUsePeriod", true);
			//then initPWM will find the pwmchip directory and pwm directory
		} else {
			if (isBBB) {
				//use a bunch of default set not based on kernel
				pwmFreqFile = ch.getString("pwmFreqFile", "/sys/devices/ocp.2/pwm_test_P9_31.6/period");
				pwmDutyCycleFile = ch.getString("pwmDutyCycleFile", "/sys/devices/ocp.2/pwm_test_P9_31.6/duty");
				pwmRunFile = ch.getString("pwmRunFile", "/sys/devices/ocp.2/pwm_test_P9_31.6/run");
		
				pwmUsePeriod = ch.getBoolean("pwmUsePeriod", true);
			} else {
				// White-board templates keep an ${id} placeholder for each PWM. pwmUsePeriod is
				// forced false here, whereas the other branches read it from configuration with a
				// default of true.
				pwmFreqFile = ch.getString("pwmFreqFile", "/sys/class/pwm/${id}/period_freq");
				pwmDutyCycleFile = ch.getString("pwmDutyCycleFile", "/sys/class/pwm/${id}/duty_percent");
				pwmRunFile = ch.getString("pwmRunFile", "/sys/class/pwm/${id}/run");
				
				pwmUsePeriod = false;
			}
		}
		
		// Each "pwm" map is instantiated through the class factory and must yield a PWM, or the
		// cast throws. Entries are keyed by pwm.number, so a duplicate number replaces the earlier
		// one.
		List<Map> pwmConfigs =  ch.getList("pwms", "pwm");
		if (pwmConfigs != null) {
			for (Map pwmConfig : pwmConfigs) {
				PWM pwm = (PWM)ClassFactoryManager.getGlobal().getInstance(pwmConfig);
				// Every PWM shares the board-level usePeriod setting and keeps a back-reference to
				// this manager.
				pwm.usePeriod = pwmUsePeriod;
				pwm.parent = this;
				pwms.put (pwm.number, pwm);
				
				if (debug) {
					log.info("Added PWM from config: " + pwmConfig);
				}
			}
		}
		
		// Entries of in and out without a pin name are left out of the name maps.
		for (int number: in.keySet()) {
			String name = in.get(number).getPinName();
			if (Objects.nonNull(name)) {
				inToPins.put (number, name);
			}
		}
		for (int number: out.keySet()) {
			String name = out.get(number).getPinName();
			if (Objects.nonNull(name)) {
				outToPins.put (number, name);
			}
		}
		
	}
	
	/**
	 * Whether this is a BeagleBone Black (true) or White (false)
	 * @return true for a black BB
	 */
	public boolean isBBB() {
		return isBBB;
	}
	
	
	@Override
	public synchronized boolean init() {
		// Because the method is synchronized and returns early once inited is set, the AD setup
		// runs only once. Failures leave inited false, so a later call tries again.
		if (inited) {
			return true;
		}
		
		// failOnInit stops before any pin setup, leaving inited false.
		if (failOnInit) {
			log.info("initialization executed with errors.");
			return false;
		}

		boolean errors = false;
		
		// Declared outside the try block so the FileNotFoundException handler can log the last
		// file name that was built.
		String fileName = null;
		// ---------------------------------------------------------------------------
		//Linux configuration for IO management
		// ---------------------------------------------------------------------------
		try {
			
			//AD PINs
			if (!disableADC && !slaveHandlesAD) {
				// AD setup is skipped entirely when disableADC or slaveHandlesAD is set. Within
				// the loop, only ADPin entries receive a value file; other ADPinSupport kinds are
				// passed over.
				for (ADPinSupport ad : ads.values()) {
					if (!(ad instanceof ADPin)) {
						continue;
					}

					ADPin pin = (ADPin)ad;
						
					if (isBBB && fixADCNames) {
						
						fileName = StringUtil.replaceProperties(adValueFile, "pin", pin.line - 1);
						
					} else {
						
						fileName = StringUtil.replaceProperties(adValueFile, "pin", pin.line);
						
					}
						
					pin.setValueFile (fileName);
				}
			}
			
			// Reached only if every pin was set up without an exception.
			inited = true;
		} catch (FileNotFoundException e1) {
			log.error("Error while initiating IO sub-system. File not found exception: " + fileName);
			errors = true;
			// On failure both handlers set disableIO as well as errors, and the method then
			// returns false.
			disableIO = true;
		} catch (Exception e1) {
			log.error("Error while initiating IO sub-system. OS message: " + e1.getMessage(), e1);
			errors = true;
			disableIO  = true;
		}
		
		
		if (errors) {
			log.info("initialization executed with errors.");
			return false;
		} else {
			log.info ("initialization successful.");
			return true;
		}
	}
	
	/**
	 * Discovery problems are logged, and on 4.14 they are also posted as a status message rather
	 * than thrown. The loop at the end always substitutes the ${id} of each PWM into whatever
	 * templates result, including unresolved ones.
	 */
	@Override
	protected void initPWM() throws FileNotFoundException {
		
		if (!disablePWM) {
			if (isKernel_4_14) {
				boolean error = false;
				
				try {
					// ---------------------------------------------------------------------------
					//Init all PWMs if defined
					// ---------------------------------------------------------------------------
					//config-pin P9.14 pwm
					BufferedReader []br = OSUtil.runOSCommandX (exportPWMCommand);
					String out = FileUtil.readerToString(br[0]);
					// Any text printed by config-pin counts as failure; a silent command counts as
					// success.
					if (out != null && out.length() > 0) {
						log.warn("Unable to execute config pin command[" + exportPWMCommand + "]: " + out );
						error = true;
					}
				} catch (Exception e) {
					error = true;
					log.warn("Unable to execute config pin command[" + exportPWMCommand + "]: " + e.getMessage() );
					if (log.isDebugEnabled()) {
						log.warn("", e);
					}
				}
				
				//later we detect the pwmid folder
				{
					//identify the pwmchip folder
					File pwmRoot = new File (PWMDir);
					// listFiles returns null when PWMDir is missing or is not a directory; the
					// next check turns that into an empty array.
					File[] candidates = pwmRoot.listFiles(new FilenameFilter() {
						
						@Override
						public boolean accept(File dir, String name) {
							return name.startsWith("pwmchip");
						}
					});
					
					//missing or unreadable directory
					if (candidates == null) {
						candidates = new File[0];
					}
					
					// With several matches the first is used, and File.listFiles gives no
					// guaranteed order.
					if (candidates.length > 1) {
						log.warn("More than one pwmchip directory found!! Using first candidate in: " + pwmRoot.getAbsolutePath());
					} else if (candidates.length == 0) {
						log.warn("No pwmchip directory found in " + pwmRoot.getAbsolutePath() + "!! Please verify the OS contains a valid system.");
					}
					if (candidates.length > 0) {
						File pwmDir = candidates[0];
					
						//this will disable or activate the pwm subsystem
						String commandUnexport = "echo " + PWMExport + " > " + new File (pwmDir, "unexport").getAbsolutePath();
						String command = "echo " + PWMExport + " > " + new File (pwmDir, "export").getAbsolutePath();
						
						try {
							// The command runs through /bin/sh -c so the ">" redirection works.
							// Unexport output or failure only logs a warning and, unlike the
							// export step below, does not set error.
							String out = StreamUtil.toString(OSUtil.runOSCommand ( new String[] { "/bin/sh",  "-c", commandUnexport }, null, null, true));
							if (out != null && out.length() > 0) {
								log.warn("Unable to execute command[" + commandUnexport + "]: " + out );
							}
						} catch (Exception e) {
							log.warn("Unable to execute command[" + commandUnexport + "]: " + e.getMessage() );
							if (log.isDebugEnabled()) {
								log.warn("", e);
							}
						}
						
						try {
							String out = StreamUtil.toString(OSUtil.runOSCommand ( new String[] { "/bin/sh",  "-c", command }, null, null, true));
							if (out != null && out.length() > 0) {
								error = true;
								log.warn("Unable to execute command[" + command + "]: " + out );
							}
						} catch (Exception e) {
							error = true;
							log.warn("Unable to execute command[" + command + "]: " + e.getMessage() );
							if (log.isDebugEnabled()) {
								log.warn("", e);
							}
						}
						
						//find pwm directory under pwmchip directory
						candidates = pwmDir.listFiles(new FilenameFilter() {
							
							@Override
							public boolean accept(File dir, String name) {
								return name.startsWith("pwm");
							}
						});
						
						if (candidates.length > 1) {
							log.warn("More than one pwm directory found!! Using first candidate in: " + pwmDir.getAbsolutePath());
						} else if (candidates.length == 0) {
							log.warn("No pwm directory found in " + pwmDir.getAbsolutePath() + "!!");
						}
						if (candidates.length > 0) {
							File pwmFinalDir = candidates[0];
							
							// These paths contain no ${id} placeholder, so the final loop gives
							// every PWM the same three files.
							pwmFreqFile = new File (pwmFinalDir, "period").getAbsolutePath();
					        pwmDutyCycleFile = new File (pwmFinalDir, "duty_cycle").getAbsolutePath();
					        pwmRunFile = new File (pwmFinalDir, "enable").getAbsolutePath();
						}
					}
				}
								
				// A failure posts a runtime-error status message with no device attached. Any
				// paths already discovered are still used.
				if (error) {
					String msg = "Unable to initialize PWM system";
					
					AdvanNetUtil.getStatus().addMessage(AdvanNetUtil.createMessage(AdvanNetEvent.AdvanNetEventType.ADVANNET_RUNTIME_ERROR, (Device)null, msg, null), true, 10000L);
				}
				
			} else if (isBBB) {
				//identify the ocpnumber
				File pwmRoot = new File ("/sys/devices");
				// Only the first /sys/devices/ocp.* directory is used; its name replaces the
				// literal "ocp.2" in all three templates.
				File[] candidates = pwmRoot.listFiles(new FilenameFilter() {
					
					@Override
					public boolean accept(File dir, String name) {
						return name.startsWith("ocp.");
					}
				});
				
				if (candidates.length > 1) {
					log.warn("More than one OCP directory found!! Using first candidate.");
				} else if (candidates.length == 0) {
					log.warn("No OCP directory found!! Please verify the OS contains a valid system.");
				}
				if (candidates.length > 0) {
					File ocpDir = candidates[0];
					pwmFreqFile = StringUtil.replaceString(pwmFreqFile, "ocp.2", ocpDir.getName());
					pwmDutyCycleFile = StringUtil.replaceString(pwmDutyCycleFile, "ocp.2", ocpDir.getName());
					pwmRunFile = StringUtil.replaceString(pwmRunFile, "ocp.2", ocpDir.getName());

					//prefetch the pwm part in the configured name
					String pwm = StringUtil.deleteLastPart (pwmFreqFile, "/");
					// This keeps the last directory of the period path and cuts it at its first
					// '.'. The default path gives the prefix pwm_test_P9_31, which matches that
					// directory whatever numeric suffix the system assigned.
					pwm = StringUtil.getLastPart (pwm, "/");
					String pwmPrefix = StringUtil.getFirstPart (pwm, ".");
					
					//now replace again the pwm part with prefetched value
					//find the pwm folder number
					candidates = ocpDir.listFiles(new FilenameFilter() {
						
						@Override
						public boolean accept(File dir, String name) {
							return name.startsWith(pwmPrefix); 
						}
					});
					
					if (candidates.length > 1) {
						log.warn("More than one PWM directory found!! Using first candidate.");
					} else if (candidates.length == 0) {
						log.warn("No PWM directory found!! Please verify the OS contains a valid configuration, are the dtb valid?");
					}
					if (candidates.length > 0) {
						File pwmDir = candidates[0];
						// The whole configured directory name is replaced, for example
						// pwm_test_P9_31.6 becoming pwm_test_P9_31.15 if that is the directory
						// listed first.
						pwmFreqFile = StringUtil.replaceString(pwmFreqFile, pwm, pwmDir.getName());
						pwmDutyCycleFile = StringUtil.replaceString(pwmDutyCycleFile, pwm, pwmDir.getName());
						pwmRunFile = StringUtil.replaceString(pwmRunFile, pwm, pwmDir.getName());
					}
				}
			}
			// Templates without an ${id} placeholder pass through unchanged.
			for (PWM pwm : pwms.values()) {
				String fileName = StringUtil.replaceProperties(pwmFreqFile, "id", pwm.id);
				pwm.setFreqFile (fileName);
				
				fileName = StringUtil.replaceProperties(pwmDutyCycleFile, "id", pwm.id);
				pwm.setDutyCycleFile (fileName);
				
				fileName = StringUtil.replaceProperties(pwmRunFile, "id", pwm.id);
				pwm.setRunFile (fileName);
				
			}
		}
	}

	@Override
	public String getID() {
		return "TIAM335X";
	}


}
