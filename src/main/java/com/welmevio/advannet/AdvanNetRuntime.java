package com.welmevio.advannet;

import com.welmevio.agent.Start;

import java.io.File;

/**
 * Runtime state is static, so every subclass instance shares one agent and the most recently
 * constructed baseDir.
 */
public abstract class AdvanNetRuntime {

	private static boolean inited =false;
	private static Object lock = new Object();
	private static Start start;
	private static File baseDir;
	private static int active = 0;

	public AdvanNetRuntime(File baseDir){
		AdvanNetRuntime.baseDir = baseDir;
	}

	public Object start(){
		return start(null);
	}

	/**
	 * Starts the agent once under the lock, runs the subclass task, then stops the agent once no
	 * run is still using it, even when run throws.
	 */
	public Object start(Object param){
		synchronized(lock){
			if(!inited){
				startRuntime();
			}	
			active++;
		}

		try {
			return run(param);
		}

		catch(RuntimeException rex){
			rex.printStackTrace();
			throw rex;
		}
		finally{
			synchronized(lock){
				if(--active == 0){
					stopRuntime();
					inited = false;
				}
			}
		}
	}

	private static void startRuntime(){
		// An existing KEONNBASE system property wins over baseDir, and the chosen value is written
		// back so the agent sees it.
		String dir =System.getProperty("KEONNBASE",baseDir.getAbsolutePath());
		System.setProperty("KEONNBASE", dir);
		System.setProperty("KEONNDEPLOY", new File(baseDir,"conf").getAbsolutePath());
		start = new Start();		
		Thread t =new Thread(){
			public void run(){
				start.start();
			}
		};
		t.start();
		// wait until the agent reports it has started
		while(start.isStarted()==false){
			try {
				// Polls every 50 ms. An interrupt is printed and the wait continues.
				Thread.sleep(50L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}	
		}
		inited = true;
	}


	private static void stopRuntime(){
		//shutdown
		start.stop();
	}


	protected abstract Object run(Object param);
}
