/*
 * Write event that reuses the tag event's new-EPC storage through plain delegating accessors.
 */
package com.welmevio.device.impl;

import com.welmevio.spec.event.TagWriteEvent;

public class DefaultTagWriteEventX extends DefaultTagEventX implements TagWriteEvent {

  public String getNewEpc(){
    return super.getNewEpc();
  }
  
  public void setNewEpc(String hexpec){
    super.setNewEpc(hexpec);
  }
  
}
