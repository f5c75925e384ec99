/*
 * Models one antenna identified by controller id, reader port and two mux ports, with an optional
 * orientation, location and configuration. It can be built by constructor, from configuration in
 * onInit, from an XMap in either the comma-separated def form or the separate-field form, or from
 * a colon-separated byte string, and it writes back in the matching forms. Equality, ordering and
 * the cached hash depend on the identity fields, so each setter or parser that changes one of them
 * recomputes hash. The Param methods are stubs.
 */
package com.welmevio.impl.model;

import com.welmevio.framework.spec.Identifiable;
import com.welmevio.framework.spec.Param;
import com.welmevio.framework.spec.ParamException;
import com.welmevio.spec.model.Antenna;
import com.welmevio.spec.model.AntennaConf;
import com.welmevio.spec.model.AntennaSetter;
import com.welmevio.spec.model.Location;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.ClassFactoryUtil;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.InitializableBase;
import net.ihg.util.ObjectHelper;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;
import net.ihg.util.xmap.XMLMarshallableUtil;

/**
 * Default impl of an antenna
 */
public class DefaultAntenna extends InitializableBase implements Antenna, AntennaSetter {

	/**
	 * Chooses the toXMap layout: separate cid/port/mux fields when true (also used when there is
	 * no location), or one comma-separated "def" string when false.
	 */
	private static final boolean USE_ADVANNET_2_0_FORMAT =
		ConfigurationHelper.getGlobal().getBoolean("com.welmevio.model.antena.UseAdvannet_2_0_Format",false);

	/** Default separator */
	private static final String SEPARATOR = ":";

	protected static final ClassLog log = ClassLogFactory.getLog("[ANTENNA]");

	private String controllerId;
	private int readerPort;
	private int muxPort;
	private int muxPort2; // second mux port
	private Location location;
	/**
	 * Holds controllerId.hashCode() + (readerPort<<16) + (muxPort<<8) + muxPort2. For example,
	 * port 4, mux 1 and mux2 2 add 262144 + 256 + 2 = 262402 to the id hash. It must be recomputed
	 * whenever one of those four fields changes.
	 */
	private int hash;
	private AntennaConf conf;
	private int directionOrientation;

	/**
	 * Leaves every field at its default, with hash 0 and a null controllerId, until onInit,
	 * fromXMap or fromByteArray fills it.
	 */
	public DefaultAntenna(){
	}

	public DefaultAntenna(Identifiable controller,int readerPort, int muxPort, int muxPort2,int directionOrientation, Location location,AntennaConf conf) {
		// Delegates using only the controller's id; the controller object itself is not kept.
		this(controller.getID(),readerPort,muxPort,muxPort2,directionOrientation,location,conf);
	}

	/**
	 * Creates an antenna attached to the given controller.
	 *
	 * @param controllerId
	 * @param readerPort
	 * @param muxPort
	 * @param muxPort2
	 * @param directionOrientation main direction of the antenna
	 * in degrees
	 * @param location location with id and coords
	 * @param conf antenna configuration
	 */
	public DefaultAntenna(String controllerId,int readerPort, int muxPort, int muxPort2,int directionOrientation, Location location,AntennaConf conf) {
		this.controllerId = controllerId;
		this.directionOrientation = directionOrientation;
		this.readerPort = readerPort;
		this.muxPort = muxPort;
		this.muxPort2 = muxPort2;
		this.location = location;
		this.conf = conf;
		this.hash = controllerId.hashCode()+(readerPort<<16)+(muxPort<<8)+muxPort2;
	}

	@Override
	public void onInit(){
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();

		// definition has the form readerPort:mux1[:mux2]-x;y;z. For example, 1:2:3-10;20;30 gives
		// ports 1, 2 and 3 and coordinates 10, 20 and 30. The controller id is not part of it.
		String def = ch.getString("definition","");
		if(!ObjectHelper.isVoid(def)){
			try{
				int index = def.indexOf('-');
				String ports = def.substring(0,index);
				String loc = def.substring(index+1,def.length());

				StringTokenizer tokens = new StringTokenizer(ports,SEPARATOR);
				readerPort = Integer.parseInt(tokens.nextToken());
				muxPort = Integer.parseInt(tokens.nextToken());
				if(tokens.hasMoreElements()){
					muxPort2 = Integer.parseInt(tokens.nextToken());
				}
				conf = (AntennaConf)ch.getObject("conf");

				tokens = new StringTokenizer(loc,";");
				location =
					new Location(
							Integer.parseInt(tokens.nextToken()),
							Integer.parseInt(tokens.nextToken()),
							Integer.parseInt(tokens.nextToken()),
							ch.getString("locationID",""));

				// directionOrientation overrides orientation when it is present.
				directionOrientation = ch.getInt("orientation",0);
				if(ch.existsKey("directionOrientation")){
					directionOrientation = ch.getInt("directionOrientation",0);
				}

			}catch(Exception e){
				// A parse failure is only logged, and fields set before the failure keep their new
				// values.
				log.error("AntennaDefinition. Unable to parse definition: "+def);
			}
		}
	}

	@Override
	public int getReaderPort() {
		return readerPort;
	}

	@Override
	public int getMuxPort() {
		return muxPort;
	}

	@Override
	public int getMuxPort2() {
		return muxPort2;
	}

	/**
	 * Joins the four identity fields with colons, for example ctrl:4:1:2; toString returns the
	 * same text.
	 */
	public String getCompositeStr() {
		return controllerId + ":" + readerPort + ":" + muxPort + ":" + muxPort2;
	}

	public int getCompositeId() {
		return hash;
	}

	@Override
	public String toString(){
		return getCompositeStr();
	}

	@Override
	public Object clone(){
		// The copy shares the same location and conf objects, and its constructor recomputes the
		// hash.
		return new DefaultAntenna(controllerId,readerPort,muxPort,muxPort2,directionOrientation,location,conf);
	}

	@Override
	public int hashCode() {
		// Built from the same four fields that equals compares, so antennas that are equal share a
		// hash.
		return hash;
	}

	@Override
	public boolean equals(Object o) {
		// Equality uses controllerId, readerPort, muxPort and muxPort2. Orientation, location
		// and conf are ignored.
		if(o!=null && o instanceof Antenna){
			Antenna other = (Antenna)o;
			if( other.getReaderPort()==readerPort &&
					other.getMuxPort()==muxPort &&
					other.getMuxPort2()==muxPort2 &&
					other.getControllerId().equals(controllerId))
				return true;
			else return false;
		}else{
			return false;
		}
	}

	@Override
	public int compareTo(Object o) {
		if(o!=null && o instanceof Antenna){
			Antenna other = (Antenna)o;
			String rIp = controllerId;
			String otherIp = other.getControllerId();
			if( (other.getReaderPort()==readerPort &&
					other.getMuxPort()==muxPort) &&
					otherIp.equals(rIp))
				return 0;
			else if(otherIp.compareTo(rIp)>0)
					return 1;
			else if(otherIp.compareTo(rIp)<0)
					return -1;
			else{
				if(other.getReaderPort()>readerPort) return -1;
				else if(other.getReaderPort()<readerPort) return 1;
				else return muxPort>other.getMuxPort()?1:-1;
			}
		}else{
			return 1;
		}
	}

	@Override
	public Location getLocation() {
		return location;
	}

	@Override
	public AntennaConf getConf() {
		return conf;
	}


	@Override
	public void setController(Identifiable controller){
		this.controllerId = controller.getID();
		this.hash = controller.getID().hashCode()+(readerPort<<16)+(muxPort<<8)+muxPort2;
	}

	@Override
	public int getDirectionOrientation() {
		return directionOrientation;
	}

	@Override
	public Map toXMap(){
		Map m = new LinkedHashMap();
		XMLMarshallableUtil.setString(m,"class",
				ClassFactoryUtil.getJavaClassnameAlias(getClass().getName()));
		if(USE_ADVANNET_2_0_FORMAT || this.location == null){
			XMLMarshallableUtil.setString(m,"cid",this.controllerId);
			XMLMarshallableUtil.setInt(m,"port",getReaderPort());
			XMLMarshallableUtil.setInt(m,"mux1",getMuxPort());
			XMLMarshallableUtil.setInt(m,"mux2",getMuxPort2());
			XMLMarshallableUtil.setInt(m,"orientation",getDirectionOrientation());
			XMLMarshallableUtil.setObject(m,"location",this.location);
		}else{
			XMLMarshallableUtil.setString(m,"def",
					this.controllerId+","+
					getReaderPort()+","+
					getMuxPort()+","+
					getMuxPort2()+","+
					getDirectionOrientation()+","+
					this.location.getLocID()+","+
					this.location.getX()+","+
					this.location.getY()+","+
					this.location.getZ());
		}
		XMLMarshallableUtil.setObject(m,"conf",this.conf);
		return m;
	}

	@Override
	public void fromXMap(Map m) throws InvalidFormatException {
		if(m.containsKey("def")){
			String tmp = XMLMarshallableUtil.getString(m,"def");
			String[] parts = tmp.split(",");
			this.controllerId = parts[0];
			readerPort = Integer.parseInt(parts[1]);
			this.muxPort = Integer.parseInt(parts[2]);
			this.muxPort2 = Integer.parseInt(parts[3]);
			if(parts[4].length()>=1){
				this.directionOrientation = Integer.parseInt(parts[4]);
			}
			location = new Location(Integer.parseInt(parts[6]),Integer.parseInt(parts[7]),Integer.parseInt(parts[8]),parts[5]);
			conf = (AntennaConf)XMLMarshallableUtil.getObject(m,"conf");
		}else{
			// When cid is missing or void, the key device-id is tried next, then reader-ip.
			String id = XMLMarshallableUtil.getString(m,"cid",null);
			if(ObjectHelper.isVoid(id)) id = XMLMarshallableUtil.getString(m,"device-id",null);
			if(ObjectHelper.isVoid(id)) id = XMLMarshallableUtil.getString(m,"reader-ip",null);
			this.controllerId = id;
			readerPort = XMLMarshallableUtil.getInt(m,"port");
			muxPort = XMLMarshallableUtil.getInt(m,"mux1");
			muxPort2 = XMLMarshallableUtil.getInt(m,"mux2");
			location = (Location)XMLMarshallableUtil.getObject(m,"location");
			conf = (AntennaConf)XMLMarshallableUtil.getObject(m,"conf");
			directionOrientation =XMLMarshallableUtil.getInt(m,"orientation",0);
		}
		// Both branches end here so that the hash matches the parsed identity fields.
		hash = this.controllerId.hashCode()+(readerPort<<16)+(muxPort<<8)+muxPort2;
	}

	public void addHiddenAttribute(String att){ };

	public void addHiddenAttributes(Collection<String> atts){ }

	@Override
	public String getModel() {
		return null;
	}

	@Override
	public void setControllerId(String controllerId) {
		this.controllerId = controllerId;
		hash = this.controllerId.hashCode()+(readerPort<<16)+(muxPort<<8)+muxPort2;
	}

	public void setReaderPort(int port){
		this.readerPort = port;
		this.hash = controllerId.hashCode()+(readerPort<<16)+(muxPort<<8)+muxPort2;
	}

	// -- not implemented environmentalParams
	public int getIntParameter(Param param) throws ParamException {
		return 0;
	}

	public long getLongParameter(Param param) throws ParamException {
		return 0;
	}

	public Object[] getParameterOptions(Param param) {
		return null;
	}

	public Object getParameter(Param param) {
		return null;
	}

	public void setParameter(Param param,int value) throws ParamException {
		// do nothing
	}

	public void setParameter(Param param, long value) throws ParamException {
		// do nothing
	}

	public void setParameter(Param param, Object value)
			throws ParamException {
		// do nothing
	}

	/**
	 * Unlike the other Param methods, which return 0 or null or do nothing, these throw.
	 */
	public void setParameterIfNotExists(Param param,int value) throws ParamException {
		throw new RuntimeException("NOT_IMPLEMENTED");
	}

	public void setParameterIfNotExists(Param param,long value) throws ParamException {
		throw new RuntimeException("NOT_IMPLEMENTED");
	}

	public void setParameterIfNotExists(Param param,Object value) throws ParamException {
		throw new RuntimeException("NOT_IMPLEMENTED");
	}


	@Override
	public String getControllerId() {
		return controllerId;
	}

	public void clearLocation() {
		location = null;
	}

	public void clearConf() {
		conf = null;
	}

	public void setMuxPort1(int mux1) {
		muxPort = mux1;
		hash = controllerId.hashCode()+(readerPort<<16)+(muxPort<<8)+muxPort2;
	}

	public void setMuxPort2(int mux2) {
		muxPort2 = mux2;
		hash = controllerId.hashCode()+(readerPort<<16)+(muxPort<<8)+muxPort2;
	}

	public void setAntennaOrientation(int o) {
		this.directionOrientation = o;

	}

	public void setLocation(Location loc) {
		this.location=loc;
	}

	public void setAntennaConf(AntennaConf conf) {
		this.conf = conf;
	}

	/**
	 * Writes seven colon-separated fields: controllerId, port, mux1, mux2, direction, location
	 * text and conf text. A null controllerId, location or conf is written as empty text, for
	 * example c:4:1:2:-55:: when both location and conf are null. The result is encoded with the
	 * platform default charset, which fromByteArray also uses.
	 */
	public byte[] toByteArray() {
				StringBuffer sb = new StringBuffer();
		// 0. <controllerId>
		sb.append(controllerId != null ? controllerId : "");
		sb.append(":");
		// 1. <#port>
		sb.append(getReaderPort());
		sb.append(":");
		// 2. <mux1>
		sb.append(getMuxPort());
		sb.append(":");
		// 3. <mux2>
		sb.append(getMuxPort2());
		sb.append(":");

		// 4. <direction>
		sb.append(getDirectionOrientation());
		sb.append(":");

		// 5. <location>
		sb.append(location != null ? new String(location.toByteArray()) : "");
		sb.append(":");

		// 6. <config>
		sb.append(conf != null ? new String(conf.toByteArray()) : "");

		return sb.toString().getBytes();
	}

	public void fromByteArray(byte[] content, int offset, int length)
			throws InvalidFormatException {
		// Decodes with the platform default charset, matching toByteArray.
		String text = new String(content, offset, length);

		// Empty fields keep their positions. The conf field is optional, so text with six fields
		// also reads.
		String[] st = text.split(":", -1);
		// 0. <controllerId>
		this.controllerId = st[0];
		// 1. <#port>
		this.readerPort = Integer.parseInt(st[1]);
		// 2. <mux1>
		this.muxPort = Integer.parseInt(st[2]);
		// 3. <mux2>
		this.muxPort2 = Integer.parseInt(st[3]);
		// 4. <direction>
		this.directionOrientation = Integer.parseInt(st[4]);
		// 5. <location>
		String part = st[5];
		// An empty location field leaves the current location in place rather than clearing it.
		if(part.length()>0) {
			location = new Location();
			location.fromByteArray(part.getBytes());
		}
		// 6. <config>
		if(st.length>6){
			part = st[6];
			if(part.length()>0) {
				// The conf text is always read back as a DefaultAntennaConf.
				conf = new DefaultAntennaConf();
				conf.fromByteArray(part.getBytes());
			}
		}
		// Recomputed only after all four identity fields are set.
		hash = this.controllerId.hashCode()+(readerPort<<16)+(muxPort<<8)+muxPort2;

	}

	public void fromByteArray(byte[] content) throws InvalidFormatException {
		fromByteArray(content, 0 , content.length);
	}

	/**
	 * Round-trip check: builds an antenna, writes it with toByteArray, reads it into a fresh
	 * instance and prints the copied fields.
	 */
	public static void main(String[] args) {
		try{
			DefaultAntenna antenna = new DefaultAntenna();
			antenna.conf = new DefaultAntennaConf(new BigDecimal("30"), new BigDecimal("-50"), 200);
			antenna.controllerId = "controller_id";
			antenna.directionOrientation = -55;
			antenna.location = new Location(23L, 45L, 67L, "loc_id");
			antenna.muxPort = 1;
			antenna.muxPort2 = 2;
			antenna.readerPort = 4;

			byte[] bytes = antenna.toByteArray();

			DefaultAntenna copy = new DefaultAntenna();

			copy.fromByteArray(bytes);

			System.out.println(copy.conf.getPower());
			System.out.println(copy.controllerId);
			System.out.println(copy.directionOrientation);
			System.out.println(copy.location);
			System.out.println(copy.muxPort);
			System.out.println(copy.muxPort2);
			System.out.println(copy.readerPort);

		}catch(Exception e){
			e.printStackTrace();
		}

	}


}
