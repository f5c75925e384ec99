/*
 * Keeps a per-thread stack of ReaderContextItem objects in a ThreadLocal. Push creates the
 * thread's context on first use and adds to the front; getCurrentItem peeks at the front, and pop
 * removes it. When the last item is popped, the ThreadLocal entry is removed, so hasContext is
 * true only while at least one push is still unmatched by a pop.
 */
package com.welmevio.reader.context;

import java.util.LinkedList;

class ReaderContext {
	private ReaderContext() {}
	
	private static final ThreadLocal context = new ThreadLocal();
	private LinkedList st = new LinkedList();
	
	static void pushContextItem(ReaderContextItem ctxt) {
		ReaderContext ct = (ReaderContext)context.get();
		if (ct == null) {
			ct = new ReaderContext();
			context.set(ct);
		}
		
		ct.st.addFirst(ctxt);
	}

	static ReaderContextItem popContextItem() {
		ReaderContext ct = (ReaderContext)context.get();
		// Popping with nothing pushed on this thread throws a RuntimeException rather than
		// returning null.
		if (ct == null) {
			throw new RuntimeException("ReaderContext POPPING UNDEFINED CONTEXT1");
		}
		if (ct.isEmpty()) {
			throw new RuntimeException("ReaderContext POPPING UNDEFINED CONTEXT");
		}
			
		ReaderContextItem retval = (ReaderContextItem)ct.st.removeFirst();
		if (ct.st.isEmpty()) {
			// Clearing the entry means a reused thread starts with no context rather than an empty
			// one.
			context.remove();
		}
		return retval;
	}

	static ReaderContextItem getCurrentItem() {
		ReaderContext ct = (ReaderContext)context.get();
		if (ct == null) {
			throw new RuntimeException("ReaderContext POPPING UNDEFINED CONTEXT2");
		}
		if (ct.isEmpty()) {
			throw new RuntimeException("ReaderContext POPPING UNDEFINED CONTEXT3");
		}
			
		return (ReaderContextItem)ct.st.getFirst();
	}
	
	boolean isEmpty() {
		return st.isEmpty();
	}

	public static boolean hasContext() {
		return context.get() != null;
	}
}
