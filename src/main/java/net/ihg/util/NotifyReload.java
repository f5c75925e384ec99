package net.ihg.util;

/** An object told when its configuration has been reloaded. */
public interface NotifyReload {

	void onNotifyReload();
}
