/*
 * Wraps a BcApi built from JSON configuration so EPC strings can be decoded into BcApiData and
 * encoded back. onInit reads the "conf" setting, parses it into a string map and builds the api
 * from it. An empty setting or a parse failure sets inError, and after that decode and encode
 * return null without touching the api. The main method skips onInit, assigns api directly and
 * prints encode/decode round trips for three property sets.
 */
package com.welmevio.impl.bc;

import com.welmevio.spec.bc.BCObjectFactory;
import com.welmevio.util.JSONUtil;
import com.welmevio.utils.epc.bc.BcApi;
import com.welmevio.utils.epc.bc.BcApiData;

import java.util.HashMap;
import java.util.Map;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.InitializableBase;
import net.ihg.util.ObjectHelper;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;

@SuppressWarnings("rawtypes")
public class DefaultBCObjectFactory extends InitializableBase
                                    implements BCObjectFactory
{
	
	// +-----------------------------------------+
	// | ATTRIBUTES 															     |
	// +-----------------------------------------+
	private static final ClassLog log = ClassLogFactory.getLog("welmevio.core.bc");

	/**
	 * Parsed form of the "conf" JSON; it is read only to construct api.
	 */
	private Map<String, String> mapConf;
	/**
	 * Set only by onInit and never cleared; decode and encode check it before using api, which
	 * stays null when configuration failed.
	 */
	private boolean inError = false;
	private BcApi api;


	// +-----------------------------------------+
	// | L I F E   C Y C L E 											 |
	// +-----------------------------------------+
	public void onInit()
	{
  	super.onInit();
  	
  	// base conf.
  	ConfigurationHelper ch = getConfigurationHelper();
  	String jsonConf = ch.getString("conf");
  	if(ObjectHelper.isNotVoid(jsonConf))
  	{
  		try {
  			// The cast is unchecked: a JSON value that is not a map throws ClassCastException here
  			// and is handled by the catch below, while non-string values inside the map are not
  			// detected until BcApi uses them.
  			this.mapConf = (Map<String, String>)JSONUtil.fromJSON(jsonConf);
  			this.api = new BcApi(mapConf);
  		} catch(Exception e) {
  			// Any failure, including one thrown by the BcApi constructor, leaves api unset and the
  			// factory permanently in error.
  			log.error("Error parsing BC conf", e);
  			inError = true;
  		}
  	} else
  		inError = true;
  	
	}


	// +-----------------------------------------+
	// | METHODS 															     |
	// +-----------------------------------------+
	@Override
	public BcApiData decode(String epc)
	{
		// Callers get null rather than an exception when the factory is misconfigured, so they
		// must handle a null result.
		if(inError) return null;
		return api.decode(epc);
	}

	@Override
	public String encode(BcApiData data)
	{
		if(inError) return null;
		return api.encode(data);
	}
	
	/**
	 * Demo entry point: it sets app.api by hand instead of calling onInit, so inError keeps its
	 * default false and the calls reach the api.
	 */
	public static void main(String[] args) {
		try{
			DefaultBCObjectFactory app = new DefaultBCObjectFactory();
			Map<String, String> props = new HashMap<String, String>();
			props.put("bcSpec", "37/37,50");
			props.put("bcDictionary", "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ.");
			props.put("bcSerialSpec", "13/13,50");
			props.put("bcSerialBitsNumber", "38");
			props.put("bcSerialDictionary", "01234567890AB");
			BcApi api = new BcApi(props);
			app.api = api;
			
			// Decodes this fixed EPC, then re-encodes the result to show the round trip under the
			// first property set.
			String epc = "bc800000aba6000000004c67";
			System.out.println("EPC " + epc);
			
			BcApiData data = app.decode(epc);
			System.out.println(data);
			System.out.println(app.encode(data));		
			
			DefaultBCObjectFactory app1 = new DefaultBCObjectFactory();
			Map<String, String> props1 = new HashMap<String, String>();
			props1.put("bcSpec", "10/10,30");
			props1.put("bcSignificant", "true");
			props1.put("bcDictionary", "0123456789");
			props1.put("bcSerialSpec", "10/10,30");
			props1.put("bcSerialBitsNumber", "32");
			props1.put("bcSerialSignificant", "true");
			props1.put("bcSerialDictionary", "0123456789");
			BcApi api1 = new BcApi(props1);
			app1.api = api1;
			
			String ean = "1000000000042010";
			BcApiData data1 = new BcApiData(ean, "1000", "", true);
			String epc1 = app1.encode(data1);
			System.out .println("Retailer A EAN: " + ean + " EPC(EAS on) " + epc1);				
			// Decodes through api1 directly, which skips the inError check in decode.
			System.out.println("Retailer A decoded EAN: " + api1.decode(epc1));
			
			// Same EAN and second argument as data1 with only the boolean flipped, so the two
			// printed EPCs can be compared.
			BcApiData data2 = new BcApiData(ean, "1000", "", false);
			epc1 = app1.encode(data2);
			System.out .println("Retailer A EAN: " + ean + " EPC(EAS false) " + epc1);				
			System.out.println("Retailer A decoded EAN: " + api1.decode(epc1));
			
			DefaultBCObjectFactory app2 = new DefaultBCObjectFactory();
			Map<String, String> props2 = new HashMap<String, String>();
			props2.put("bcSpec", "10/11,26");
			props2.put("bcSignificant", "true");
			props2.put("bcDictionary", "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ");
			props2.put("bcSerialSpec", "10/10,30");
			props2.put("bcSerialBitsNumber", "39");
			props2.put("bcSerialSignificant", "true");
			props2.put("bcSerialDictionary", "0123456789");
			BcApi api2 = new BcApi(props2);
			app2.api = api2;
			
			String ean1 = "7047B38380321450";
			BcApiData data3 = new BcApiData(ean1, "1000", null, true);
			String epc2 = app2.encode(data3);
			System.out.println("Retailer B EAN: " + ean1 + " EPC(EAS on) " + epc2);
			System.out.println("Retailer B decoded EAN: " + api2.decode(epc2));
			
			BcApiData data21 = new BcApiData(ean1, "1000", null, false);
			epc2 = app2.encode(data21);
			System.out.println("Retailer B EAN: " + ean1 + " EPC(EAS false) " + epc2);	
			System.out.println("Retailer B decoded EAN: " + api2.decode(epc2));
			
			// Decodes a fixed EPC with the second retailer's settings rather than one produced by
			// encode.
			String epcreal = "bc87303671a800001537944545f99ebc";
			System.out.println("Retailer B decoded EAN: " +api2.decode(epcreal));
			
		}catch(Exception e){
			// Any exception from building an api or from encoding or decoding is printed and ends
			// the remaining demo steps.
			e.printStackTrace();
		}
	}
}
