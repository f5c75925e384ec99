package com.welmevio.spec.device;

import java.util.concurrent.TimeUnit;

import net.ihg.util.ConfigurationHelper;

public interface GPIReadTrigger extends ReadTrigger {
	
	//Period (in nanoseconds, configured in seconds) after which an unfinished sensor pair sequence is considered void
	public static final long SensorPairVoidPeriod = TimeUnit.SECONDS.toNanos(ConfigurationHelper.getGlobal().getIntX("com.welmevio.reader.trigger.SensorPairVoidPeriodSecs", "com.welmevio.reader.trigger.SensorPairVoidPeriodSecs", 20));
	
	//To do a rename for in/out movement detection we must know wich GPI is the first and wich is the second
    public static enum SensorPairState {
    	NONE,		//Default
    	OUT_START,	//SensorA up and SensorB up
    	IN_START,	//SensorB up and SensorA up
    	OUT_END,	//SensorB down and SensorA down
    	IN_END;		//SensorA down and SensorB down
    }
    
    public static enum SensorPairMovement {
    	NOT_DEFINED,
    	INCOMING,
    	OUTGOING;
    }
    
    public int guessCausalGPI(int gpi);
    
    public interface SensorPairStatus {
    	public SensorPairState getState();
        public long getTs();
    }
    
    public SensorPairMovement guessDirection(int gpi);
	
}
