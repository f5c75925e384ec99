/*
 * Drives a status LED and a buzzer on GPIO lines to signal the system state. onInit reads the
 * lines and the OK blink timing, initialises both lines through BeagleBoneIOUtil and starts a
 * StatusLED worker thread. notify passes each state change to play, which maps it to one LED and
 * one buzzer GPOOp and wakes the thread. The thread plays the buzzer pattern once for its total
 * time and then clears it, while the LED op stays set so its pattern repeats until another state
 * or shutdown replaces it. shutdown sets the thread's flags and wakes it so it leaves its loops
 * and turns the LED off.
 */
package com.welmevio.impl.advannet;

import com.welmevio.spec.advannet.AdvanNetDiagnostic;
import com.welmevio.spec.advannet.AdvanNetInstance.SystemState;
import com.welmevio.spec.op.GPOOp;
import com.welmevio.util.BeagleBoneIOUtil;
import com.welmevio.util.LogUtil;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.InitializableBase;
import net.ihg.util.log.ClassLog;

public class StatusLedBuzzerDiagnostics extends InitializableBase implements AdvanNetDiagnostic{
	
	protected static final ClassLog log = ClassLog.getClassLog("[ADVANNET]");
	/**
	 * Class hash used as the base of the keys that throttle repeated error logs.
	 */
	protected static final int hashcode = StatusLedBuzzerDiagnostics.class.hashCode();
	private static final int pauseOnError=5000;	//millis between retries
	
	protected int ledNo;
	private StatusLED ledThread;
	private SystemState  currentSS = null;
	private int ledOKOnTime;
	private int ledOKOffTime;
	private int buzzerLine;
	private boolean disableBuzzer;
	
	public void onInit(){
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		ledNo=ch.getInt("ledNo",1);
		ledOKOnTime=ch.getInt("ledOKOnTime",1000);
		ledOKOffTime=ch.getInt("ledOKOffTime",1000);
		buzzerLine=ch.getInt("buzzerLine",60);
		disableBuzzer = ch.getBoolean("disableBuzzer", false);
		try{
			// A failure to initialise either line is only printed; the worker thread is still
			// started.
			BeagleBoneIOUtil.initGPIO(ledNo, true);
			BeagleBoneIOUtil.initGPIO(buzzerLine, true);
		}catch(Exception e){
			e.printStackTrace();
		}
		ledThread=new StatusLED();
		ledThread.start();
	}
	
	public synchronized void notify(SystemState state){
		// Repeats of the current state are ignored, so the buzzer pattern sounds once per change
		// and the LED pattern is not restarted.
		if(currentSS!=null && currentSS.equals(state)){
			return;
		}
		currentSS=state;
		ledThread.play(state);
	}
	
	public void shutdown(){
		if(ledThread!=null){
			// Both flags are set because terminate stops the playing loops and stop ends the outer
			// loop; the notify wakes a thread idle in wait(1000) at once instead of after up to a
			// second.
			ledThread.terminate=true;
			ledThread.stop = true;
			synchronized(ledThread){
				ledThread.notify();
			}
		}
	}
	
	/**
	 * Each known state gets a fixed blink pattern, OK uses the configured on and off times, and an
	 * unknown state gives null.
	 */
	protected GPOOp getGPOOpLED(SystemState state){
		if (SystemState.INITIALIZING.equals(state))
			return new GPOOp(ledNo, true, 50, 950, -1);
		if (SystemState.ESTABLISHING_CONNECTION.equals(state))
			return new GPOOp(ledNo, true, 500, 500, -1);
		if (SystemState.HW_OTHER_ERROR.equals(state))
			return new GPOOp(ledNo, true, 100, 1900, -1);
		if (SystemState.HW_RFID_ERROR.equals(state))
			return new GPOOp(ledNo, true, 100, 100, -1);
		if (SystemState.OK.equals(state))
			return new GPOOp(ledNo, true, ledOKOnTime, ledOKOffTime, -1);
		return null;
	}
	
	/**
	 * The buzzer stays silent while initialising or establishing a connection; the error and OK
	 * states each get their own beep pattern.
	 */
	protected GPOOp getGPOOpBuzzer(SystemState state){
		if (SystemState.INITIALIZING.equals(state))
				return null;
		if (SystemState.ESTABLISHING_CONNECTION.equals(state))
			    return null;
		if (SystemState.HW_OTHER_ERROR.equals(state))
			    return new GPOOp(buzzerLine, true, 200, 200, 2000);
		if (SystemState.HW_RFID_ERROR.equals(state))
			    return new GPOOp(buzzerLine, true, 200, 200, 1200);
		if (SystemState.OK.equals(state))
			    return new GPOOp(buzzerLine, true, 300, 50, 300);
		return null;
	}
	
	private class StatusLED extends Thread{
		private GPOOp op;
		private GPOOp buzzerOp;
		/**
		 * Snapshots of the pending ops taken at the start of each pass, so a play call mid-pass
		 * does not change the pattern being played.
		 */
		private GPOOp effectiveBuzzerOp;
		private GPOOp effectiveLEDOp;
		private boolean terminate=false;
		private boolean stop = false;
		public StatusLED(){
		}
		
		public void run(){
			while(!stop){
		      // Idles while there is nothing to play, rechecking every second or sooner when play
		      // or shutdown notifies.
		      while(buzzerOp==null && op==null && !stop){
		    	  synchronized(this)	{
		    		  try{
		    			  wait(1000);
		    		  }catch(InterruptedException e){
		    			  log.warn("StatusLedBuzzerDiagnostics. InterruptedException caught, terminating thread...");
		    			  return;
		    		  }
		    	  }
		      }
		      if(!terminate){
		    	  effectiveBuzzerOp = buzzerOp;
		    	  effectiveLEDOp = op;
		    	  //handle buzzer if available 
		    	  if (! disableBuzzer && effectiveBuzzerOp != null) {
			          try{
				          long startTs=System.currentTimeMillis();
				          // Toggles the buzzer for getTotal() ms in on/off steps; the time check
				          // is only at the top, so the last step may run past the total by up to
				          // one on plus off period.
				          while(!terminate && System.currentTimeMillis()-startTs<effectiveBuzzerOp.getTotal()) {
				             try {
				            	   if(terminate) break;
						           BeagleBoneIOUtil.setGPO(buzzerLine,effectiveBuzzerOp.getHigh());
						           Thread.sleep(effectiveBuzzerOp.getTon());
										              
						           if(terminate) break;
						           BeagleBoneIOUtil.setGPO(buzzerLine, !effectiveBuzzerOp.getHigh());
						           Thread.sleep(effectiveBuzzerOp.getToff());
							 } catch(Exception e){
								 log.error("StatusLedBuzzerDiagnostics. Error setting diagnostics led.", e);
							 }
				          }
			          }
			          catch(Exception e){
			        	  log.error("StatusLedBuzzerDiagnostics. Error setting diagnostics buzzer.", e);
			          }
			          finally{
			        	  try {
			        		  BeagleBoneIOUtil.setGPO(buzzerLine, !effectiveBuzzerOp.getHigh());
			              }catch(Exception e){
			        		  log.error("StatusLedBuzzerDiagnostics. Error re-setting diagnostics buzzer.", e);
			              } 		        	  
			      		  // The buzzer op is cleared only if play has not stored a new one
			      		  // meanwhile, so a fresh state's pattern is not lost.
			      		  if(buzzerOp == effectiveBuzzerOp) buzzerOp = null;
			          }
		    	  }
		    	  
		    	  //handle led op if any
		    	  if (effectiveLEDOp != null) {
		          try{
			          long startTs=System.currentTimeMillis();
        		  	  int cycles = 0;
			          // A total of -1 means one on/off cycle per pass of the outer loop, which
			          // repeats because op is never cleared; the break leaves the outer loop on
			          // terminate.
			          if(effectiveLEDOp.getTotal()==-1){
			             try{
			            	if(terminate) break;
					    	BeagleBoneIOUtil.setGPO(ledNo,effectiveLEDOp.getHigh());
						    Thread.sleep(effectiveLEDOp.getTon());
								              
						    if(terminate) break;
							BeagleBoneIOUtil.setGPO(ledNo,!effectiveLEDOp.getHigh());
							Thread.sleep(effectiveLEDOp.getToff());
        		  	  	    if (++cycles >= effectiveLEDOp.getActiveCycles()){
  	        		  	      // After getActiveCycles() blinks, the rest of getActiveCycleTime()
  	        		  	      // is spent dark; e.g. 3 cycles of 100+100 ms in a 2000 ms cycle time
  	        		  	      // give t = 2000 - 600 = 1400 ms of pause, and a t of zero or less
  	        		  	      // skips it.
  	        		  	      long t = effectiveLEDOp.getActiveCycleTime() - effectiveLEDOp.getActiveCycles() * (effectiveLEDOp.getTon()+effectiveLEDOp.getToff());
  	        		  	   	  if (t>0)
  	        		  	   		Thread.sleep(t);
  	        		  	      cycles = 0;
  	        		  	    }
		        		  } catch(Exception e){
		        			  // Errors for this LED are logged through LogUtil keyed on hashcode
		        			  // plus ledNo shifted 16 bits with an 1800000 ms frequency, then the
		        			  // thread waits pauseOnError before the outer loop retries.
		        			  if(LogUtil.shouldLogWithTimeFrequency(hashcode+(ledNo<<16), 1800000)){
		        				  log.error("StatusLedBuzzerDiagnostics. Error setting diagnostics led.", e);
		        			  }
		        			  Thread.sleep(pauseOnError);
		        		  }
			          } else {
					       // A positive total plays the pattern for that many milliseconds and
					       // then returns to the outer loop with op still set, so it plays again.
					       while(System.currentTimeMillis()-startTs<effectiveLEDOp.getTotal() && !terminate){
					          try{
					            if(terminate) break;
								BeagleBoneIOUtil.setGPO(ledNo,effectiveLEDOp.getHigh());
					            Thread.sleep(effectiveLEDOp.getTon());
									              
					            if(terminate) break;
					          	BeagleBoneIOUtil.setGPO(ledNo, !effectiveLEDOp.getHigh());
					          	Thread.sleep(effectiveLEDOp.getToff());
		        		  	    if (++cycles >= effectiveLEDOp.getActiveCycles()){
	        		  	        	long t = effectiveLEDOp.getActiveCycleTime() - effectiveLEDOp.getActiveCycles() * (effectiveLEDOp.getTon()+effectiveLEDOp.getToff());
	        		  	       	    if (t>0)
		        		  	   		  Thread.sleep(t);
			        		  	    cycles = 0;
		        		  	    }
							  } catch(Exception e){
								  log.error("StatusLedBuzzerDiagnostics. Error setting diagnostics led.", e);
							  }
					        }
			          }
		          }
		          catch(Exception e){
		        	  log.error("StatusLedBuzzerDiagnostics. Error setting diagnostics led.", e);
		          }
		          finally{
		        	  try{
    		  			  // Whatever happened, the LED is left at its inactive level at the end of
    		  			  // each pass.
    		  			  BeagleBoneIOUtil.setGPO(ledNo, !effectiveLEDOp.getHigh());
		              }catch(Exception e){
		        		  log.error("StatusLedBuzzerDiagnostics. Error re-setting diagnostics led.", e);
		              }		        	  		        	  
		          }
		          try {
		        	  //Short pause before waking up any waiting threads
		        	  Thread.sleep(5);
		          }catch(InterruptedException e){
		        	  return;
		          }
		          synchronized (this){
		        	  notifyAll();
		          }
		    	  }
		      } else {
		    	  break;
		      }
	    	}
		    // After the loops end the LED line is driven low, if an LED op is set.
		    if(op!=null){
		      try{
				BeagleBoneIOUtil.setGPO(ledNo, false);
		      }catch(Exception e){
			    if(LogUtil.shouldLogWithTimeFrequency(hashcode+(ledNo<<16), 1800000))
			      log.error("StatusLedBuzzerDiagnostics. Error setting led status to low.", e);
		      }
		    }
		}
		
		public void play(SystemState state){
			// Both ops are replaced before the thread is woken, so it sees the new pair on its
			// next pass.
			buzzerOp = getGPOOpBuzzer(state);
			op = getGPOOpLED(state);
			// An unmapped state leaves op null; this warning has its own throttle key, hashcode
			// plus 7 shifted 16 bits, with a 60000 ms frequency.
			if(op==null && LogUtil.shouldLogWithTimeFrequency(hashcode+(7<<16), 60000)){
		    	log.warn("Cannot infer LED code for state: "+state);
		    }
			synchronized(this){
				this.notify();
			}
		}
	}
}
