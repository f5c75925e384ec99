package com.welmevio.agent.util;

import com.welmevio.spec.advannet.AdvanNetInstance;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.model.Location;

import java.util.HashMap;
import java.util.Map;

public class AgentUtil {

  public static AdvanNetInstance getStatus() {
    return AdvanNetManager.getGlobal().getAdvanNetStatus();
  }


  private static Map<Integer, Location> locationCache = new HashMap();
  private static Map<Integer, String> locationIDCache = new HashMap();

  /**
   * Clears both caches together while holding the class lock.
   */
  public static synchronized void clearCache() {
    locationCache.clear();
    locationIDCache.clear();
  }
}
