package com.welmevio.agent.impl.service;

import com.welmevio.framework.impl.rest.APIRESTContext;
import com.welmevio.framework.spec.monitor.OIDEntry;
import com.welmevio.framework.spec.monitor.SNMPHandler;
import com.welmevio.framework.spec.monitor.SNMPManager;
import com.welmevio.framework.spec.oid.OIDConstants;
import com.welmevio.util.OIDUtil;
import com.welmevio.util.net.NetworkUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ihg.impl.services.AbstractService;
import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.ObjectHelper;
import net.ihg.util.cron.CronCallback;
import net.ihg.util.cron.CronHandler;
import net.ihg.util.cron.CronManager;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.TransportMapping;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Diagnostics service scheduled through a cron specification; also offers SNMP query helpers.
 */
public class DiagnosticsService extends AbstractService implements CronCallback{

	protected static final ClassLog log = ClassLogFactory.getLog("[DIAGNOSTICS]");
	/** The system property of the SNMP community. */
	private static final String SNMP_COMMUNITY = "com.welmevio.snmp.Community";
	private CronHandler cronHandler;
	private String cronSpec;
	private Snmp snmp;
	private Target target;

	public DiagnosticsService(){
		super();
	}
	
	public void onInit(){
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		//Cron Spec
		cronSpec = ch.getStringX("cronSpec", "com.welmevio.stats.CronSpec", "0 0 * * *"); //every day at midnight
		// Any handler from an earlier init is removed before the new one is registered, so calling
		// init again does not schedule the callback twice.
		if(!ObjectHelper.isVoid(cronSpec)){
			if(cronHandler != null) CronManager.getGlobal().removeSpecification( cronHandler);
			cronHandler = CronManager.getGlobal().addSpecification(cronSpec, this);
		}
		// The session of the SNMP queries; an init again keeps the one already open.
		if(snmp == null){
			try {
				Snmp s = new Snmp(new DefaultUdpTransportMapping());
				s.listen();
				snmp = s;
			} catch (IOException e) {
				log.error("SNMP session cannot be opened: " + e.getMessage(), e);
			}
		}
		enabled = true;
	}

	/* (non-Javadoc)
	 * @see net.ihg.impl.services.AbstractService#fromXMap(java.util.Map)
	 */
	public void fromXMap(Map m) throws InvalidFormatException {
		// enabled is forced into the map before the superclass reads it, so configuration cannot
		// turn the service off.
		m.put("enabled", true);
		super.fromXMap(m);
		boolean isAPICall = APIRESTContext.getGlobal().isCall();
		if(isAPICall) System.out.println();
	}
	
	public Map toXMap() {
		// enabled is set again before serializing, so the saved map always reports the service as
		// enabled.
		enabled = true;
		return super.toXMap();
	}
	
	private void buildMonitoredData() {
	}

	/* (non-Javadoc)
	 * @see net.ihg.util.cron.CronCallback#callback(net.ihg.util.cron.CronHandler)
	 */
	public boolean callback(CronHandler handler) {
		return true;
	}
	public String getAsString(OID oid) throws IOException {
		if (snmp==null) return null;
	    // Only the first variable binding of the response is read.
	    ResponseEvent event = get(new OID[]{ oid });
	    return event.getResponse().get(0).getVariable().toString();
	}
	
	/**
	   * This method is capable of handling multiple OIDs
	   */
	@SuppressWarnings("unchecked")

	public ResponseEvent get(OID oids[]) throws IOException {
		// Returns null when no Snmp session is set. All OIDs travel in a single GET request, and a
		// null event or a missing response is turned into a RuntimeException.
		if (snmp==null) return null;
	    PDU pdu = new PDU();
	    for (OID oid : oids) {
	      pdu.add(new VariableBinding(oid));
	    }
	    pdu.setType(PDU.GET);
	    ResponseEvent event = snmp.send(pdu, getTarget(), null);
	    if(event != null && event.getResponse() != null) {
	      return event;
	    }
	    throw new RuntimeException("GET timed out");
	  }

	  /**
	   * This method returns a Target, which contains information about
	   * where the data should be fetched and how.
	   */
	  private Target getTarget() {
	    // A new target is built on every call: the agent of the "snmpAddress" setting (by default the
	    // local one on UDP port 161) with the "snmpCommunity" community, SNMP v2c, 2 retries with a
	    // 1500 ms timeout each.
	    Address targetAddress = GenericAddress.parse(getConfigurationHelper().getString("snmpAddress", "udp:localhost/161"));
	    CommunityTarget target = new CommunityTarget();
	    target.setCommunity(new OctetString(getConfigurationHelper().getStringX("snmpCommunity", SNMP_COMMUNITY, "secret")));
	    target.setAddress(targetAddress);
	    target.setRetries(2);
	    target.setTimeout(1500);
	    target.setVersion(SnmpConstants.version2c);
	    return target;
	  }
	  /**
	   * Manual check that first queries through SNMPManager and then through raw snmp4j. The first
	   * argument, if given, replaces the target host of both. This target waits 300 ms per try, not
	   * 1500.
	   */
	  public static void main(String[] args) {

			
		    TransportMapping transport = null;
		    Snmp snmp = null;
		    String ip = "192.168.7.2";
		    if (args.length > 0){
		    	ip = args[0];
		    }
		    try {
			    InetAddress address = InetAddress.getByAddress(NetworkUtil.addressFromString(ip));

			    Map options = new HashMap();
			    options.put("COMMUNITY_PASS", ConfigurationHelper.getGlobal().getStringX(SNMP_COMMUNITY, "secret"));
			    SNMPHandler handler = SNMPManager.getGlobal().getHandler(address, options);
			    List<OIDEntry> res = handler.getData("1.3.6.1.2.1.25.2.3.1.3.1");
			    for (OIDEntry e:res){
			    	System.out.println("oid: "+e.getOID()+" value: "+e.getValue());
			    }
		    	
		      // Create Target Address object
		      Address targetAddress = GenericAddress.parse("udp:"+ip+"/161");

		      System.out.println("Connecting to: "+ targetAddress.toString());
		      // Create Transport Mapping
		      transport = new DefaultUdpTransportMapping();

		      // Create Snmp and Listen
		      snmp = new Snmp(transport);
		      // The transport has to be listening before send, otherwise responses are never
		      // received.
		      transport.listen();
		      // Create Target
		      CommunityTarget target = new CommunityTarget();
		      target.setCommunity(new OctetString(ConfigurationHelper.getGlobal().getStringX(SNMP_COMMUNITY, "secret")));
		      target.setAddress(targetAddress);
		      target.setRetries(2);
		      target.setTimeout(300);
		      target.setVersion(SnmpConstants.version2c);

		      // Create PDU
		      PDU pdu = new PDU();
		      pdu.add(new VariableBinding(new OID(".1.3.6.1.2.1.25.2.3.1.3.1")));

		      pdu.setType(PDU.GET);
		      // Send request and await Response
		      ResponseEvent e = snmp.send(pdu, target, null);
		      System.out.println(e);
		      System.out.println(e.getResponse());
		      System.out.println(e.getResponse().get(0).getVariable().toString());
		      System.out.println("disk: "+OIDUtil.walkOIDs(snmp, target, OIDConstants._dskIndex));
		      System.out.println("hrSystem: "+OIDUtil.walkOIDs(snmp, target, OIDConstants._hrSystem));
		      System.out.println("disk: "+OIDUtil.getValue(snmp, target, OIDConstants._dskTable));
		      System.out.println("files: "+OIDUtil.getValue(snmp, target, OIDConstants._fileTable));
		      System.out.println("storage: "+OIDUtil.getValue(snmp, target, OIDConstants._hrStorageTable));
		      
		    }
		    catch (Exception e){
		      e.printStackTrace();
		    }
		    finally {
		      // Each close has its own try, so a failure closing one resource still lets the other
		      // close.
		      try {
		        transport.close();
		      } catch (Exception e2) {
		        e2.printStackTrace();
		      }
		      try {
			        snmp.close();
			      } catch (Exception e2) {
			        e2.printStackTrace();
			      }
		    }
	  }


}
