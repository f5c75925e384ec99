package com.welmevio.agent.context;

import net.ihg.util.ObjectHelper;

public class AgentContextUtil {
	private AgentContextUtil(){
		
	}
	
	public static Object getAttribute(String attname){
		// All accessors go through getCurrentItem, which throws a RuntimeException when this
		// thread has no context. Check hasContext() first when outside start().
		return AgentContext.getCurrentItem().getAttribute(attname);
	}
	
	
	public static void setAttribute(String attname, Object value){
		AgentContext.getCurrentItem().setAttribute(attname, value);
	}
	
	public static void resetAttribute(String attname){
		AgentContext.getCurrentItem().resetAttribute(attname);
	}
	
	public static boolean hasContext(){
		return AgentContext.hasContext();
	}
	
	public static String getBaseDir(){
		return (String)getAttribute("BASE_DIR");
	}
	
	protected static void setBaseDir(String baseDir){
		setAttribute("BASE_DIR", baseDir);
	}
	
	/**
	 * tells if no client device is set. I.e. is running standalone
	 *  
	 * @return true if no client is specified
	 */
	public static boolean isServerMode(){
		// True when ObjectHelper.isVoid reports the CLIENT attribute as void.
		String client= (String)getAttribute("CLIENT");
		return ObjectHelper.isVoid(client);
	}

	/**
	 *  
	 * @return the client device id
	 */
	public static String getClientDevice(){
		return (String)getAttribute("CLIENT");
	}
}
