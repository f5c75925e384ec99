/*
 * Static agent helpers that read the global status instance, resolve the antenna a read event
 * arrived on, and empty two static location caches.
 */
package com.welmevio.agent.util;

import com.welmevio.spec.advannet.AdvanNetInstance;
import com.welmevio.spec.advannet.AdvanNetManager;
import com.welmevio.spec.model.Antenna;
import com.welmevio.spec.model.Location;
import com.welmevio.spec.model.ReadEvent;
import com.welmevio.spec.model.TagData;
import com.welmevio.spec.model.TagDataValueId;
import com.welmevio.util.AntennaUtil;
import com.welmevio.util.DeviceUtil;

import java.util.HashMap;
import java.util.Map;

public class AgentUtil {

  public static AdvanNetInstance getStatus() {
    return AdvanNetManager.getGlobal().getAdvanNetStatus();
  }


  /** The antenna of the event's device at the ports of the read layer (null: the first), or null. */
  public static Antenna getAntenna(ReadEvent re, Integer layer) {
    // Only the event's first tag data is used, and it must be present because it is read without a
    // check.
    TagData td = re.getFirst();
    int l = layer == null ? 0 : layer;
    // The port and the first and second multiplexer values are all read at the same layer and
    // matched against the event's device, which is looked up by ID.
    return AntennaUtil.getAntenna(DeviceUtil.getDeviceByID(re.getDeviceId()), td.getIntDataForId(TagDataValueId.ANTENNA_PORT, l),
        td.getIntDataForId(TagDataValueId.MUX1, l), td.getIntDataForId(TagDataValueId.MUX2, l));
  }

  private static Map<Integer, Location> locationCache = new HashMap();
  private static Map<Integer, String> locationIDCache = new HashMap();

  /**
   * The class-level lock makes clearing both maps one step with respect to other synchronized
   * static calls.
   */
  public static synchronized void clearCache() {
    locationCache.clear();
    locationIDCache.clear();
  }
}
