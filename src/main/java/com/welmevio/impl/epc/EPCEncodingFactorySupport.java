/*
 * Base class for the encoding factories. onInit reads the name and the enabled flag (true by
 * default) and fetches a string-keyed cache from ObjectCacheManager. Subclasses wrap string
 * decoding with getCached and putInCache. A separate byte-array-keyed cache with expiry serves the
 * byte decode paths through getCachedX and putInCacheX. The byte-array decode and buildx call
 * AssertUtil.notImplemented unless a subclass overrides them. Before onInit the string cache is
 * null, so getCached returns null and putInCache does nothing, and decoding still works without
 * caching.
 */
package com.welmevio.impl.epc;

import com.welmevio.spec.epc.EPCDecoded;
import com.welmevio.spec.epc.EPCDecodedX;
import com.welmevio.spec.epc.EPCEncodingFactory;
import com.welmevio.spec.epc.EncodingException;
import com.welmevio.util.AssertUtil;
import com.welmevio.util.collections.Z0ByteObjectValueExpireCache;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.InitializableBase;
import net.ihg.util.ObjectCache;
import net.ihg.util.ValueCache;
import net.ihg.util.cache.ObjectCacheManager;

public abstract class EPCEncodingFactorySupport extends InitializableBase implements EPCEncodingFactory {

  protected String name;
  private ObjectCache<String, EPCDecoded> cache;
  /**
   * Built with the instance: at most 256 entries, each expiring 120 seconds after it is stored,
   * with key reuse turned on.
   */
  private ValueCache<byte[], Object> cachex = (ValueCache) new Z0ByteObjectValueExpireCache.Builder().withMaxCapacity(256).withTTLNS(TimeUnit.SECONDS.toNanos(120)).doReuseKeys(true).build();
  protected boolean enabled;

  public EPCEncodingFactorySupport() {
  }

  @Override
  public void onInit() {
    super.onInit();
    ConfigurationHelper ch = getConfigurationHelper();
    this.name = ch.getString("name");
    this.enabled = ch.getBoolean("enabled", true);
    this.cache = ObjectCacheManager.getNew("EPC_DECODED", "EPC_DECODED");
  }

  public String getName() {
    return name;
  }

  public EPCDecoded build(String type, String sku, String payload, long serial) {
    return build(type, sku, payload, serial, null,null);
  }

  /**
   * Pairs name[i] with values[i]; values must be at least as long as name or an
   * ArrayIndexOutOfBoundsException follows. A null name adds no values.
   */
  public EPCDecoded build(String type, String sku, String payload, long serial, String[] name, Object[] values) {
    DefaultEPCDecoded value = new DefaultEPCDecoded(type, sku, payload, serial);
    if (name != null) {
      for (int i = 0; i < name.length; i++) {
        value.put(name[i], values[i]);
      }
    }
    return value;
  }

  public void decode(byte[] epc, EPCDecodedX decoded) throws EncodingException {
    AssertUtil.notImplemented();    
  }
  
  @Override
  public EPCDecodedX buildx() {
    return  (EPCDecodedX)AssertUtil.notImplemented();
  }
  
  public boolean conforms(byte[] epc) {
    // Converts with the platform default charset and defers to the subclass's string check.
    return conforms(new String(epc));
  }

  protected EPCDecoded getCached(String hexEpc) {
    return cache == null ? null : cache.get(hexEpc);
  }

  protected Object getCachedX(byte[] epc) {
    return cachex.get(epc);    
  }
  
  protected void putInCache(String hexEpc, EPCDecoded decoded) {
    if (cache != null) {
      cache.put(hexEpc, decoded, 0);
    }
  }

  protected void putInCacheX(byte[] epc, Object object) {
    cachex.put(epc, object);
  }
  
  public Map getFactorySettings() {
    // There are no settings to report; setFactorySettings below ignores its input.
    return null;
  }

  public void setFactorySettings(Map settings) throws Exception {

  }

}
