/*
 * Keeps a reader's parameter values in a shared synchronized map and serves them to callers and to
 * concrete device subclasses. Reads return the stored value, cache a default for a few Gen2
 * parameters on first read, and fetch antenna loss live through getRealTimeParam. Every write ends
 * in the five-argument setParameter, which checks the read-only flag, converts the value to the
 * parameter's declared class, validates it against an optional registered range, stores it and may
 * call notifyParamChange. ParamUtil turns the whole set into and out of an XMap, and applyParams
 * pushes each module-bound parameter to the subclass.
 */
package com.welmevio.reader.impl;

import com.welmevio.framework.spec.Param;
import com.welmevio.framework.spec.ParamException;
import com.welmevio.framework.spec.ParamHandlerSetter;
import com.welmevio.framework.spec.ParamRange;
import com.welmevio.framework.spec.Parameter;
import com.welmevio.framework.util.ParamUtil;
import com.welmevio.spec.device.RFIDDevice;
import com.welmevio.spec.protocol.EpcGen2;
import com.welmevio.spec.reader.ReaderParam;
import com.welmevio.util.Constants;
import com.welmevio.util.RFIDObjectHelper;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.EnumUtil;
import net.ihg.util.InitializableBase;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;

public abstract class RFIDDeviceSupport extends InitializableBase implements RFIDDevice, ParamHandlerSetter
{
   protected ClassLog log = ClassLogFactory.getLog("[RFID]");
   /**
    * The wrapper makes single get and put calls thread-safe, while setParameter also locks on the
    * parameter itself so that its existence check, validation and store for one parameter run as a
    * unit.
    */
   protected Map<Param, Object> parameters = Collections.synchronizedMap(new HashMap<>());
   /**
    * Filled only by addParamRange and read on every write; a parameter with no entry passes a null
    * range to ParamUtil.validateParam.
    */
   protected Map<Param, ParamRange> paramRanges = new HashMap<>();

   /**
    * Called after a processed write and once for each module-bound parameter by applyParams;
    * internal is true for privileged or self-initiated changes.
    */
   protected abstract void notifyParamChange(ReaderParam param, boolean internal);
   /**
    * Used here only for RF_ANTENNA_LOSS, whose value is taken from the device on every read
    * instead of from the map.
    */
   protected abstract Object getRealTimeParam(ReaderParam param);
   
   /**
    * Fallback for non-enum parameter classes in getParameterOptions(Param); it returns no options
    * unless a subclass overrides it.
    */
   protected Object[] getParameterOptions(Class clazz)
   {
      return new Object[0];
   }
   
   @Override
   public void onInit()
   {
      super.onInit();
      getConfigurationHelper();
   }
   
   public Object getParameter(Param param) throws ParamException
   {
      if (!(param instanceof ReaderParam)) {
         log.warn("getParameter() trying to get an invalid param type: " + param);
         return null;
      }
      
      // A no-op here, so every ReaderParam is accepted; a subclass can throw ParamException to
      // reject a parameter before it is read.
      supportsParam(param);
      
      Object obj = null;
      // The live value is also stored, so later map reads such as getIntParameter or toXMap see
      // the most recent device value.
      if (ReaderParam.RF_ANTENNA_LOSS.equals(param))
      {
         obj = getRealTimeParam((ReaderParam)param);
         parameters.put(param, obj);
      }
      else
      {
         obj = parameters.get(param);
         if (obj == null)
         {
            // Parameters that accept null return null on a miss without storing anything.
            if (param.acceptsNull())
               return null;
            // Only these four parameters get a default; for example, a first read of GEN2_TARGET
            // with nothing stored returns EpcGen2.Defaults.target and caches it.
            if (ReaderParam.GEN2_TARGET.equals(param))
               obj = EpcGen2.Defaults.target;
            else if (ReaderParam.GEN2_FILTER.equals(param))
               obj = EpcGen2.Defaults.filter;
            else if (ReaderParam.RF_REGION.equals(param))
               obj = EpcGen2.Defaults.region;
            else if (ReaderParam.GEN2_TARGET_SWITCH.equals(param))
               obj = false;
            // The key is stored even when obj stays null, so a later setParameterIfNotExists for
            // that parameter finds the key and does nothing.
            parameters.put(param, obj);
         }
      }
      
      return obj;
   }
   
   /**
    * Reads the map directly, with no defaults and no live fetch, so the stored value must already
    * be an Integer for the cast to unbox.
    */
   public int getIntParameter(Param param) throws ParamException
   {
      if (!(param instanceof ReaderParam)) {
         log.warn("getParameter() trying to get an invalid param type: " + param);
         return -1;
      }
      
      supportsParam(param);
      
      Object obj = parameters.get(param);
      
      return (int)obj;
   }
   
   public long getLongParameter(Param param) throws ParamException
   {
      if (!(param instanceof ReaderParam)) {
         log.warn("getParameter() trying to get an invalid param type: " + param);
         return -1;
      }
      
      supportsParam(param);
      
      Object obj = parameters.get(param);
      
      return (long)obj;
   }
   
   protected void supportsParam(Param param) throws ParamException {}

   /**
    * Public writes are external, so read-only checks apply, and processed, so the subclass is
    * notified.
    */
   public void setParameter(Param param, Object value) throws ParamException
   {
      setParameter((ReaderParam)param, value, false);
   }
   
   public void setParameter(Param param, int value) throws ParamException
   {
      setParameter((ReaderParam)param, value, false);
   }
   
   public void setParameter(Param param, long value) throws ParamException
   {
      setParameter((ReaderParam)param, value, false);
   }
   
   protected void setParameter(ReaderParam param, Object value, boolean internal) throws ParamException
   {
      setParameter(param, value, internal, true);
   }
   
   /**
    * Stores the value only when the parameter has no key in the map yet; when it does store, it
    * still notifies the subclass.
    */
   public void setParameterIfNotExists(Param param, Object value) throws ParamException
   {
      setParameter((ReaderParam)param, value, false, true, true);
   }
   
   public void setParameterIfNotExists(Param param, int value) throws ParamException
   {
      setParameter((ReaderParam)param, value, false, true, true);
   }
   
   public void setParameterIfNotExists(Param param, long value) throws ParamException
   {
      setParameter((ReaderParam)param, value, false, true, true);
   }
   
   protected void setParameter(ReaderParam param, Object value, boolean internal, boolean process) throws ParamException
   {
      setParameter(param, value, internal, process, false);
   }
   
   /**
    * Rules run in a fixed order: read-only checks, then the ifNotExists check, then type
    * conversion, then range validation, and only then the store and notification. A failure at any
    * step leaves the previous stored value in place.
    */
   protected void setParameter(ReaderParam param, Object value, boolean internal, boolean process, boolean ifNotExists) throws ParamException
   {
      if (param == null)
         return;
      
      // External callers can never write TRUE parameters, and can write MAYBE parameters only when
      // ParamUtil.isWriteable allows it given the current values; internal writes skip both
      // checks.
      if (!internal && Constants.TRUE_FALSE_MAYBE.TRUE.equals(param.getReadOnlyParameter()))
         throw new RuntimeException("PARAM_IS_READ_ONLY: " + param);
      
      if (!internal && Constants.TRUE_FALSE_MAYBE.MAYBE.equals(param.getReadOnlyParameter()) && !ParamUtil.isWriteable(param, parameters))
         throw new RuntimeException("PARAM_IS_READ_ONLY: " + param);
      
      // ReaderParam is an enum, so this lock is shared by every device instance that writes the
      // same parameter.
      synchronized (param)
      {
         if (value == null && log.isDebugEnabled())
            log.warn("setParameter() trying to set a null value for param: " + param.toString());
      
         if (!(param instanceof ReaderParam)) {
            log.warn("getParameter() trying to set an invalid param type: " + param);
            return;
         }
         
         if (ifNotExists && parameters.containsKey(param))
            return;
         
         Object obj = value;
         // Conversion runs whenever the runtime class differs exactly from the declared class; for
         // example, an Integer passed for a BigDecimal parameter goes through
         // RFIDObjectHelper.figureOutObject.
         if (obj != null && !(value.getClass().equals(param.getClazz())))
         {
            try
            {
               obj = RFIDObjectHelper.figureOutObject(param.getClazz(), value);
            }
            catch (Exception e)
            {
               log.warn("setParameter() trying to set a value type: " + value.getClass().getName() + " for param: " + param.toString() + ". param type should be: " + param.getClazz().getName());
               log.error("Error figuring out value[" + value.getClass().getName() + "] for: " + value, e);
               throw new ParamException(e);
            }
            // A conversion that yields null is kept only for parameters that accept null.
            if (obj == null && !param.acceptsNull())
            {
               log.warn("setParameter() trying to set a value type: " + value.getClass().getName() + " for param: " + param.toString() + ". param type should be: " + param.getClazz().getName());
               throw new ParamException("CANNOT_FIGURE_OUT_PARAM_VALUE_FROM: " + value);
            }
         }
         
         ParamUtil.validateParam(param, obj, paramRanges.get(param));
         
         parameters.put(param, obj);
         
         // The notification runs while the lock is held, so another write to the same parameter
         // waits until the subclass has handled this one.
         if (process)
            notifyParamChange(param, internal);
            
      }
   }
   
   /**
    * Privileged writes skip the read-only checks, do not notify the subclass and store only when
    * the parameter has no key yet.
    */
   public void setParameterPrivileged(Param param, Object value) throws ParamException
   {
      setParameter((ReaderParam)param, value, true, false, true);
   }
   
   @Override
   public void setParameterPrivileged(Param param, Object value, boolean ifNotExists) throws ParamException
   {
      setParameter((ReaderParam)param, value, true, false, ifNotExists);
   }

   public Object[] getParameterOptions(Param param)
   {
      if (!(param instanceof ReaderParam)) {
         log.warn("getParameterOptions() trying to get an invalid param type: " + param);
         return null;
      }
      
      Class clazz = param.getClazz();
      
      // Enum-typed parameters offer their constants; any other class is handed to the overridable
      // getParameterOptions(Class).
      if (clazz.isEnum())
         return clazz.getEnumConstants();
      
      return getParameterOptions(clazz);
   }
   
   /**
    * Returns every ReaderParam constant; supportsParam is not consulted.
    */
   public Set<Param> getParameters_2()
   {
      HashSet<Param> s = new HashSet<Param>();
      for (ReaderParam p : ReaderParam.values())
         s.add(p);
      return s;
   }
   
   protected void addParamRange(ReaderParam param, ParamRange range)
   {
      paramRanges.put(param, range);
   }
   
   public boolean applyParameter(String key, Object value)
   {
      log.warn("applyParameter. not implemented");
      return false;
   }

   public Iterator<Parameter> getKeys()
   {
      log.warn("getKeys. not implemented");
      return Collections.EMPTY_SET.iterator();
   }
   
   /**
    * Returns true only for RF_READ_POWER within inclusive bounds read through getParameter; for
    * example, with min 10 and max 30, a value of 30 gives true and 30.5 gives false. Any other
    * parameter gives false.
    */
   protected boolean isInRange(ReaderParam power, Object value) throws ParamException
   {
      if (ReaderParam.RF_READ_POWER.equals(power))
      {
         ReaderParam max = EnumUtil.getEnumForString(ReaderParam.class, "RF_POWER_MAX");
         ReaderParam min = EnumUtil.getEnumForString(ReaderParam.class, "RF_POWER_MIN");
         BigDecimal oMax = (BigDecimal)getParameter(max);
         BigDecimal oMin = (BigDecimal)getParameter(min);
         if (((BigDecimal)value).compareTo(oMin) >= 0 && ((BigDecimal)value).compareTo(oMax) <= 0) // min <= value <= max
            return true;
      }
      return false;
   }
   
   /**
    * Clamps an out-of-range RF_READ_POWER value to the nearer bound; for example, with max 30 a
    * value of 31.5 returns 30. An in-range value, or any other parameter, returns null.
    */
   protected Object getClosestValue(ReaderParam power, Object value) throws ParamException
   {
      if (ReaderParam.RF_READ_POWER.equals(power))
      {
         ReaderParam p = EnumUtil.getEnumForString(ReaderParam.class, "RF_POWER_MAX");
         BigDecimal oMax = (BigDecimal)getParameter(p);
         if (((BigDecimal)value).compareTo(oMax) > 0) // max < value
            return oMax;
         
         p = EnumUtil.getEnumForString(ReaderParam.class, "RF_POWER_MIN");
         BigDecimal oMin = (BigDecimal)getParameter(p);
         if (((BigDecimal)value).compareTo(oMin) < 0) // value < min
            return oMin;
      }
      return null;
   }
   
   @Override
   public Map toXMap()
   {
      Map result = new LinkedHashMap();
      Map params;
      try
      {
         // The checked ParamException is rethrown unchecked because toXMap declares none.
         params = ParamUtil.toNiceXML(ReaderParam.class, this);
      }
      catch (ParamException e)
      {
         log.error("", e);
         throw new RuntimeException(e);
      }
      result.put("params", params);
      
      return result;
   }
   
   @Override
   public void fromXMap(Map m) throws InvalidFormatException
   {
      // Expects the values under the same "params" key that toXMap writes.
      Map<String, Map> params = (Map)m.get("params");
      
      Map<Param, Object> l = ParamUtil.fromNiceXML(params, ReaderParam.class);
      
      for (Param p : l.keySet())
      {
         // Only parameters explicitly marked FALSE are restored, through the public setter, so
         // each restored value notifies the subclass. A failing value is logged and skipped, so
         // the rest are still applied.
         if (Constants.TRUE_FALSE_MAYBE.FALSE.equals(p.getReadOnlyParameter()))
         {
            try
            {
               setParameter(p, l.get(p));
            }
            catch (ParamException e)
            {
               log.error("Error setting parameter["+p+"] with value: " + l.get(p), e);
            }
         }
      }
   }
   
   /**
    * Created on the first add; both adders synchronize on this instance.
    */
   protected Set<String> hiddenAttributes = null;
   
   public synchronized void addHiddenAttribute(String property)
   {
      if (hiddenAttributes == null)
         hiddenAttributes = new HashSet<>();
      
      hiddenAttributes.add(property);
   }

   public synchronized void addHiddenAttributes(Collection<String> properties)
   {
      // A null collection is ignored and does not create the set.
      if (properties != null)
      {
         if (hiddenAttributes == null)
            hiddenAttributes = new HashSet<>();
   
         hiddenAttributes.addAll(properties);
      }
   }
   
   protected void applyParams(boolean internal) throws ParamException
   {
      for (ReaderParam p : ReaderParam.values())
         if (p.applyToRFIDModule())
         {
            // getParameter is called only when trace logging is on, so defaults are cached here
            // only in that case.
            if (log.isTraceEnabled())
               log.trace("Applying parameter["+p+"]: " + getParameter(p));
            notifyParamChange(p, internal);
         }
   }
}
