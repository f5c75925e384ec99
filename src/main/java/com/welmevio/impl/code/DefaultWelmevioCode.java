/*
 * Holds a four-part product code of version, family, product code and revision, with value
 * equality, ordering, XMap marshalling and a concatenated text form. The constructors or fromXMap
 * set the fields. equals and compareTo read the other object only through WelmevioCode getters, so
 * they can compare against any implementation.
 */
package com.welmevio.impl.code;

import com.welmevio.spec.code.WelmevioCode;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.xmap.XMLMarshallableUtil;

public class DefaultWelmevioCode implements WelmevioCode
{
  // +----------------------------------------------------+
  // | CONSTANTS 	  				           										|
  // +----------------------------------------------------+
  public static final WelmevioCode RH_MAX_SPEC = new DefaultWelmevioCode(0, "09", "", "02");
  
	// +-----------------------------------------------------+
	// | ATTRIBUTES 					           											 |
	// +-----------------------------------------------------+
  private int version;
  /**
   * family, code and revision must be non-null, because hashCode, equals and compareTo call
   * methods on them.
   */
  private String family;
  private String code;
  private String revision;

  // +-----------------------------------------------------+
  // | C O N S T R U C T O R S  					               		|
  // +-----------------------------------------------------+

  public DefaultWelmevioCode()
  {
  	// Defaults are version 0 and empty strings, so getCompleteCode on a fresh instance gives "0".
  	super();
  	this.version = 0;
  	this.family = "";
  	this.code = "";
  	this.revision = "";
  }

  public DefaultWelmevioCode(int version, String family, String code, String revision)
  {
    super();
    this.version = version;
    this.family = family;
    this.code = code;
    this.revision = revision;
  }

  // +-----------------------------------------------------+
  // | METHODS  										                	 		|
  // +-----------------------------------------------------+
  public int getCodeVersion()
  {
    return version;
  }

  public String getFamilyCode()
  {
    return family;
  }

  public String getProductCode()
  {
    return code;
  }

  public String getProductRevision()
  {
    return revision;
  }

  /**
   * Weighted sum of the field hashes; int overflow simply wraps. Equal field values always give
   * equal sums, which keeps it consistent with equals for this class.
   */
  public int hashCode()
  {
    int hash = version + 
    					 family.hashCode() * 10000 +
    					 code.hashCode() * 100 + 
    					 revision.hashCode();
    return hash;
  }

  public boolean equals(Object obj)
  {
  	// Compares through getters, so any WelmevioCode implementation with the same four values counts
  	// as equal.
  	if(obj != null && obj instanceof WelmevioCode)
  	{
  		WelmevioCode other = (WelmevioCode)obj;
	    return (this.getCodeVersion() == other.getCodeVersion() &&
	    				this.getFamilyCode().equals(other.getFamilyCode()) &&
	    				this.getProductCode().equals(other.getProductCode()) &&
	    				this.getProductRevision().equals(other.getProductRevision())); 
  	} else
  		return false;
  }

  /**
   * Compares version, then family, then code, then revision, and stops at the first difference;
   * only the sign is standard, but the magnitude is 10 for the first three fields and 1 for
   * revision. For example, families "09" and "10" give -10, and revisions "01" and "02" give -1.
   */
  public int compareTo(WelmevioCode other)
  {
  	// A null argument sorts before every code.
  	if(other == null) return 10;
  	
  	if(this.version < other.getCodeVersion())
  		return -10;
  	else if(this.version > other.getCodeVersion())
  		return 10;
  	
  	if(this.family.compareTo(other.getFamilyCode()) < 0)
  		return -10;
  	else if(this.family.compareTo(other.getFamilyCode()) > 0)
  		return 10;
  		
  	if(this.code.compareTo(other.getProductCode()) < 0)
  		return -10;
  	else if(this.code.compareTo(other.getProductCode()) > 0)
  		return 10;
  	
  	if(this.revision.compareTo(other.getProductRevision()) < 0)
  		return -1;
  	else if(this.revision.compareTo(other.getProductRevision()) > 0)
  		return 1;
  	else
  		return 0;
  }

	/**
	 * LinkedHashMap keeps keys in insertion order; the "class" entry tags the map as
	 * WELMEVIO_CODE.
	 */
	public Map toXMap()
	{
		Map m = new LinkedHashMap();
		XMLMarshallableUtil.setString(m, "class", "WELMEVIO_CODE");
		XMLMarshallableUtil.setInt(m, "version", this.version);
		XMLMarshallableUtil.setString(m, "family", this.family);
		XMLMarshallableUtil.setString(m, "code", this.code);
		XMLMarshallableUtil.setString(m, "revision", this.revision);
		return m;
	}

	/**
	 * Ignores the "class" entry and overwrites all four fields of this instance in place.
	 */
	public void fromXMap(Map m) throws InvalidFormatException 
	{
		this.version = XMLMarshallableUtil.getInt(m, "version");
		this.family = XMLMarshallableUtil.getString(m, "family");
		this.code = XMLMarshallableUtil.getString(m, "code");
		this.revision = XMLMarshallableUtil.getString(m, "revision");
	}
	

  /**
   * Hidden attributes are ignored, so toXMap always writes every field.
   */
  public void addHiddenAttribute(String att) {}
  
  public void addHiddenAttributes(Collection<String> atts) {}

	/**
	 * Same text as getCompleteCode, so printed codes can be fed back to a parser.
	 */
	public String toString()
	{
		return getCompleteCode();
	}

	/**
	 * Fields are joined without separators, so only fixed widths make the result splittable. For
	 * example, 0, "09", "12", "02" gives "0091202", the 7-character form WelmevioCodeFactory_V0.parse
	 * accepts.
	 */
	public String getCompleteCode()
	{
		return "" + version + family + code + revision;
	}
  
  
}
