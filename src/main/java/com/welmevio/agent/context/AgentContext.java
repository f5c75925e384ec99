package com.welmevio.agent.context;

import java.util.LinkedList;

/*
 * There is only one context per thread, so there is
 * no need to create a context.
 * Remember only one command can be executed at a time
 * in a environment 
 */
class AgentContext{
	private AgentContext(){
		
	}
	
	// TODO review if we need an inheritableThreadLocal here
	private static final ThreadLocal context=new ThreadLocal();
	private LinkedList st;
	
	//ContextItems structure is a Stack, so pushes and pops, at top/begin (is a double way stack)
	{
		st=new LinkedList();
	}
	
	/**
	 * Pushes a context item in the stack of items
	 * 
	 * @param ctxt
	 */
	static void pushContextItem(AgentContextItem ctxt){
		// The context is created lazily on the first push, so a thread that has never pushed has
		// no entry and hasContext() reports false.
		AgentContext ct=(AgentContext)context.get();
		if (ct==null){
			ct=new AgentContext();
			context.set(ct);
		}
		
		ct.st.addFirst(ctxt);
	}
	
	/**
	 * Pops an AgentContextItem from the stack of elements
	 * 
	 * @return the element that was on top of the stack
	 */
	static AgentContextItem popContextItem(){
		AgentContext ct=(AgentContext)context.get();
		if(ct==null) {
			throw new RuntimeException("AgentContext POPPING UNDEFINED CONTEXT1");
		}
		if(ct.isEmpty()) {
			throw new RuntimeException("AgentContext POPPING UNDEFINED CONTEXT");
		}
			
		AgentContextItem retval=(AgentContextItem)ct.st.removeFirst();
		// Drop the thread's context once its stack is empty
		if (ct.st.isEmpty())
			context.remove();
		return retval;
	}
	
	/**
	 * Returns current AgentContextItem
	 * 
	 * @return the current context if any
	 */
	static AgentContextItem getCurrentItem(){
		AgentContext ct=(AgentContext)context.get();
		if(ct==null) {
			throw new RuntimeException("AgentContext POPPING UNDEFINED CONTEXT2");
		}
		if(ct.isEmpty()) {
			throw new RuntimeException("AgentContext POPPING UNDEFINED CONTEXT3");
		}
		// The head of the list is the most recent push, so nested calls see only the innermost
		// item.
		return (AgentContextItem)ct.st.getFirst();
	}
	
	/**
	 * Tells if the stack is empty
	 * @return
	 */
	boolean isEmpty(){
		return st.isEmpty();
	}

	/**
	 * is a context active for current thread
	 * @return
	 */
		
	public static boolean hasContext() {
		// This is true only between the first push and the pop that empties the stack, since
		// emptying the stack removes the thread's entry.
		return context.get()!=null;
	}
}
