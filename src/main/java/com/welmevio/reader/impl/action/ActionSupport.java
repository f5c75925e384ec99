/*
 * Base for actuator actions that reads an id, a debug flag and a JSON expression from
 * configuration during onInit. The expression's optional "cond" entry becomes either one GPI
 * condition or a ConditionList of them, held in condition for subclasses. fromXMap restores id and
 * expr and parses the expression again, so conditions are rebuilt the same way after
 * deserialization. adjustTimes lets subclasses clamp three optional time values.
 */
package com.welmevio.reader.impl.action;

import com.welmevio.framework.spec.actuator.ActuatorAction;
import com.welmevio.framework.spec.actuator.ActuatorActionCondition;
import com.welmevio.framework.spec.actuator.ActuatorActionConditionList;
import com.welmevio.framework.spec.actuator.ActuatorActionGPICondition;
import com.welmevio.util.JSONUtil;
import com.welmevio.util.MathUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.InitializableBase;
import net.ihg.util.ObjectHelper;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;
import net.ihg.util.xmap.XMLMarshallableUtil;

public abstract class ActionSupport extends InitializableBase implements ActuatorAction
{
   protected static final int TON_MIN = 50;
   protected static final int TON_MAX = 600000;
   protected static final int TOFF_MIN = 50;
   protected static final int TOFF_MAX = 600000;
   protected static final int TOTAL_MIN = -1;
   protected static final int TOTAL_MAX = 600000;
   
   protected static ClassLog log = ClassLogFactory.getLog("[ACTION_SYSTEM]");
   protected String id;
   private Collection<String> hidden = new ArrayList<String>();
   protected boolean debug;
   private String expr;
   private Map jsonConf;
   protected ActuatorActionCondition condition;
   
   @Override
   public void onInit()
   {
      super.onInit();
      ConfigurationHelper ch = getConfigurationHelper();
      
      this.id = ch.getString("id");
      this.debug = ch.getBoolean("debug", false);
      
      // Also stores the id in the inherited properties map.
      properties.put("id", id);
      
      expr = ch.getString("expr");
      parseJSONConf(expr);
   }
   
   /**
    * A void string is skipped. A JSON or parse failure is logged and leaves condition unchanged,
    * as does JSON with no "cond" key.
    */
   private void parseJSONConf(String json)
   {
      if (ObjectHelper.isNotVoid(json))
      {
         try
         {
            jsonConf = (Map)JSONUtil.fromJSON(json);
            if (jsonConf.containsKey("cond"))
            {
               Object tmp = jsonConf.get("cond");
               if (tmp instanceof Map)
                  condition = parseCondition((Map)tmp);
               else if (tmp instanceof List)
               {
                  List<Map> list = (List)tmp;
                  condition = new ConditionList();
                  for (Map m : list)
                  {
                     try
                     {
                        ((ConditionList)condition).list.add(parseCondition(m));
                     }
                     catch (Exception e)
                     {
                        log.error("Invalid ActuatorActionCondition : " + m, e);
                     }
                  }
               }
            }
         }
         catch (Exception e)
         {
            log.error("Invalid JSON conf: " + expr, e);
         }
      }
   }
   
   /**
    * Only a "gpi" entry is recognized, with line defaulting to 1 and high to true; anything else
    * throws, and the caller catches it.
    */
   private ActuatorActionCondition parseCondition(Map tmp) throws Exception
   {
      if (tmp.containsKey("gpi"))
      {
         Map m = (Map)tmp.get("gpi");
         int line = ObjectHelper.figureOutInteger(m.get("line"), 1);
         boolean high = ObjectHelper.figureOutBoolean(m.get("high"), true);
         return new GPICondition(line, high);
      }
      throw new Exception("Cannot parse ActuatorActionCondition");
   }

   public String getID()
   {
      return id;
   }
   
   /**
    * Expects exactly three entries and clamps each non-null one between TOTAL_MIN and TOTAL_MAX;
    * for example, 700000 becomes 600000 and -5 becomes -1. Any other length is logged and left
    * unchanged.
    */
   protected void adjustTimes(Integer[] ints)
   {
      if (ints.length != 3)
      {
         log.warn("Wrong array length: " + ints.length);
         return;
      }
      
      if (ints[0] != null)
         ints[0] = MathUtil.limit(ints[0], TOTAL_MIN, TOTAL_MAX);
      if (ints[1] != null)
         ints[1] = MathUtil.limit(ints[1], TOTAL_MIN, TOTAL_MAX);
      if (ints[2] != null)
         ints[2] = MathUtil.limit(ints[2], TOTAL_MIN, TOTAL_MAX);
   }
   
   @Override
   public Map toXMap()
   {
      Map m = new LinkedHashMap();
      XMLMarshallableUtil.setString(m, "id", id);
      XMLMarshallableUtil.setString(m, "expr", expr);
      return m;
   }
   
   @Override
   public void fromXMap(Map m) throws InvalidFormatException
   {
      // debug is not restored here; it is set only from configuration in onInit.
      id = XMLMarshallableUtil.getString(m, "id");
      expr = XMLMarshallableUtil.getString(m, "expr");
      parseJSONConf(expr);
   }
   
   public void addHiddenAttribute(String att)
   {
      hidden.add(att);
   }
   
   public void addHiddenAttributes(Collection<String> atts)
   {
      hidden.addAll(atts);
   }
   
   public static class GPICondition implements ActuatorActionGPICondition
   {
      private int line;
      private boolean high;
      
      public GPICondition(int line, boolean high)
      {
         this.line = line;
         this.high = high;
      }
      
      @Override
      public int getLine()
      {
         return line;
      }
   
      @Override
      public boolean isHigh()
      {
         return high;
      }
      
   }
   
   public static class ConditionList implements ActuatorActionConditionList
   {
      /**
       * Filled by ActionSupport.parseJSONConf, and getConditions returns this same list.
       */
      private List<ActuatorActionCondition> list = new ArrayList<>();
      
      @Override
      public List<ActuatorActionCondition> getConditions()
      {
         return list;
      }
      
   }
   
   
}
