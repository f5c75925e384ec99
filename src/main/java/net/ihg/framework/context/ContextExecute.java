package net.ihg.framework.context;

import net.ihg.framework.kernel.Session;

/**
 * Runs a block inside a session: the session is the current one of the thread while run()
 * executes, and the previous one is put back afterwards, also on error. A null session runs the
 * block with no session.
 */
public abstract class ContextExecute {

	private static final ThreadLocal<Session> current = new ThreadLocal<Session>();

	private final Session session;

	public ContextExecute(String sessionName) {
		this(new Session(sessionName));
	}

	public ContextExecute(Session session) {
		this.session = session;
	}

	public Object start() {
		return start(null);
	}

	public Object start(Object param) {
		Session previous = current.get();
		current.set(session);
		try {
			return run(param);
		} finally {
			if (previous == null) {
				current.remove();
			} else {
				current.set(previous);
			}
		}
	}

	protected abstract Object run(Object param);
}
