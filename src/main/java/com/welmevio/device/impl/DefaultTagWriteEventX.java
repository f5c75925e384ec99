package com.welmevio.device.impl;

import com.welmevio.spec.event.TagWriteEvent;

public class DefaultTagWriteEventX extends DefaultTagEventX implements TagWriteEvent {

  // pooled
  protected String newEpc;
  
  public String getNewEpc(){
    return newEpc;
  }
  
  public void setNewEpc(String hexpec){
    this.newEpc = hexpec;
  }
  
}
