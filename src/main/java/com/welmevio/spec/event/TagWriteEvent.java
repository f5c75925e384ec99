package com.welmevio.spec.event;

public interface TagWriteEvent extends TagEventX {

	String getNewEpc();

	void setNewEpc(String hexpec);
}
