/*
 * Holds a read-trigger setup: for each GPI key, a list of antennas to read and a flag that says
 * whether the key is a sensor pair, plus an on-time and a single-shot flag. fromJSON validates the
 * input and fills both maps under the same normalized key. toJSON writes them back in the layout
 * shown in the comment. The two maps must stay in step, because toJSON and isSensorPair look up
 * the pair flag for every antenna key.
 */
package com.welmevio.impl.model;

import com.welmevio.spec.device.ReadTriggerConf;
import com.welmevio.util.JSONUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ihg.mutil.ObjectHelper;
import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.StringUtil;

public class DefaultReadTriggerConf implements ReadTriggerConf {
  /**
   * 3500 is the on-time used until fromJSON sets one, and also its fallback when "onTime" is
   * absent.
   */
  private int onTime = 3500;
	//Trigger to antennas relation. Key: trigger id. Value: antennas
	private Map<String, List<Integer>> antennasMap = new HashMap<String, List<Integer>>();
	//Key: the trigger id, value: true if it is a sensor pair, false otherwise
	private Map<String, Boolean> isSensorPairMap = new HashMap<String, Boolean>();
	private boolean singleShot = false;

	/**
   * In this case the trigger is the channel where the gpi is wired to.
   * key: trigger (gpi) id
   * value: antennas
   */
	@Override
  public Map<String, List<Integer>> getAntennaMap() {return antennasMap;}

	@Override
  public int getOnTime() {return onTime;}
	
	@Override
  public boolean isSingleShot() {return singleShot;}

	/**
	 *  {
	 *  	"onTime":500,
	 *  	"singleShot":false,
	 *  	"trigger":[
	 *  		{
	 *  			"gpi":0,
	 *  			"isSensorPair": false,
	 *  			"conf":{"antennas":"1,2,3,4"}
	 *  		},
	 *  		...,
	 *  		{
	 *  			"gpi":"0,1",//two sensors: 0 and 1
	 *  			"isSensorPair": true,
	 *  			"conf":{"antennas":"1,2,3,4"}
	 *  		}
	 *  	]
	 *  }
	 */
	@Override
  public String toJSON() {
  	StringBuffer sb = new StringBuffer();
  	sb.append('{');
  	
  	sb.append('\"').append("onTime").append('\"').append(':');
  	sb.append(onTime);
  	sb.append(',');
  	
  	sb.append('\"').append("singleShot").append('\"').append(':');
  	sb.append(singleShot?"true":"false");
  	sb.append(',');
  	
  	if(antennasMap != null) {
  		sb.append('\"').append("trigger").append('\"').append(':');
    	sb.append('[');
    	
    	for(String gpis : antennasMap.keySet()) {
    		List<Integer> aa = antennasMap.get(gpis);
    		sb.append('{');
    		// The gpi is always written as a quoted string, even when it was read as a number, so
    		// it reads back through the string branch.
    		sb.append('\"').append("gpi").append('\"').append(':').append('\"').append(gpis).append('\"').append(",");
    		
    		sb.append('\"').append("isSensorPair").append('\"').append(':');
      	sb.append(isSensorPairMap.get(gpis)?"true":"false");
      	sb.append(',');
    		
    		sb.append('\"').append("conf").append('\"').append(':');
    		
    		sb.append('{');//start conf
    		// Antenna numbers are joined with commas, e.g. [1,2,3,4] becomes "1,2,3,4".
    		sb.append('\"').append("antennas").append('\"').append(':').append('\"').append(StringUtil.fromList2(aa, ",")).append('\"');
    		sb.append('}');//end inner
    		
    		sb.append('}');//end one trigger
    		sb.append(',');
    	}
    	// Removes the comma after the last trigger; with no triggers there is no comma to remove.
    	if(antennasMap.size() > 0) sb.deleteCharAt(sb.length() - 1);//delete last comma
    	
    	sb.append(']');//end trigger
  	}
  	
  	sb.append('}');//end root
  	return sb.toString();
  }

  public void fromJSON(String json) throws InvalidFormatException {
  	Object obj = JSONUtil.fromJSON(json);
  	if(obj == null || !(obj instanceof Map)) {
  		// Void input is ignored and leaves the current settings as they are; anything else that
  		// does not parse to a JSON object is rejected.
  		if(net.ihg.util.ObjectHelper.isNotVoid(json)) throw new InvalidFormatException("INVALID_READ_TRIGGER_JOSN " + json);
  	} else {
  		Map map = (Map)obj;
  		
  		this.onTime = ObjectHelper.getInt("onTime", map, 3500);
  		this.singleShot = ObjectHelper.getBoolean("singleShot", map, false);
  		
  		// Both maps are emptied before filling, so each call replaces the previous triggers. An
  		// exception partway through leaves only the entries parsed so far.
  		antennasMap.clear();
  		isSensorPairMap.clear();
  		
  		List<Map> l = (List<Map>)map.get("trigger");
  		if(l != null) for(Map t : l) {
  			if(!t.containsKey("gpi") || !t.containsKey("conf")) throw new InvalidFormatException("Invalid entry: " + t);
  			
  			Object tmp = t.get("gpi");
  			if(!(tmp instanceof Number) && !(tmp instanceof String)) throw new InvalidFormatException("Wrong gpi type: " + tmp.getClass().getName());
  			//In case it is not specified it means is not a sensor pair
  			Object tmp2 = t.get("isSensorPair");
  			if(tmp2!=null)
  				if(!(tmp2 instanceof Boolean)) throw new InvalidFormatException("Wrong isSensorPair type: " + tmp2.getClass().getName());
  			// A missing isSensorPair means false.
  			boolean isSensorPair = (tmp2 == null)?false:((Boolean)tmp2).booleanValue();
  			String gpis = "";
  			if(tmp instanceof Number) {
  				gpis = ((Number)tmp) + "";
  				// A numeric gpi names one sensor, so it cannot be a pair.
  				if(isSensorPair) throw new InvalidFormatException("Two sensors are required to define the trigger as a SensorPair");
  			} else if(tmp instanceof String) {
  				// The key is rebuilt by joining the parsed integers with commas, so "0,1" becomes
  				// the key "0,1", matching what toJSON writes.
  				List<Integer> list = StringUtil.toIntegerList((String)tmp, ",");
  				for(int i = 0; i < list.size(); i++) {
  					gpis += list.get(i) + "";
  					if(i < (list.size() - 1)) gpis += ',';
  				}
  				// A pair needs exactly two gpis; a list of any other length is accepted only as a
  				// non-pair.
  				if(!(list.size() == 2) && isSensorPair) throw new InvalidFormatException("woT and only two sensors are required to define the trigger as a SensorPair");
  			}
  			
  			tmp = t.get("conf");
  			if(!(tmp instanceof Map)) throw new InvalidFormatException("Wrong conf type: " + tmp.getClass().getName());
  			Map conf = (Map)tmp;
  			if(!conf.containsKey("antennas")) throw new InvalidFormatException("Wrong conf for gpi" + gpis + ": " + conf);
  			
  			tmp = conf.get("antennas");
  			if(!(tmp instanceof String)) throw new InvalidFormatException("Wrong antennas type: " + tmp.getClass().getName());
  			
  			// "1,2,3,4" gives [1,2,3,4]. Any piece that is not an integer makes Integer.parseInt
  			// throw NumberFormatException.
  			List<String> antennas = StringUtil.toList((String)tmp, ",");
  			List<Integer> ll = new ArrayList<Integer>();
  			for(String s : antennas) {
  				int antenna = Integer.parseInt(s);
  				ll.add(Integer.valueOf(antenna));
  			}
  			this.antennasMap.put(gpis, ll);
  			this.isSensorPairMap.put(gpis, isSensorPair);
  		}
  	}
  }


	@Override
	public boolean isSensorPair(String gpis) { return isSensorPairMap.get(gpis);}
}
