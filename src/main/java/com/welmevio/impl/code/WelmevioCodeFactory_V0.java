/*
 * Parses version-0 code strings into DefaultWelmevioCode. A 7-character input must start with "0",
 * which is removed. The remaining 6 characters are split into a 2-character family, product code
 * and revision. validate reports whether parse succeeds.
 */
package com.welmevio.impl.code;

import com.welmevio.spec.code.WelmevioCode;
import com.welmevio.spec.code.WelmevioCodeException;

public class WelmevioCodeFactory_V0 extends WelmevioCodeFactorySupport
{
	// +-----------------------------------------+
	// | CONSTANTS                               |
	// +-----------------------------------------+
	private static final int CODE_LENGHT = 6;
  
  
  // +-----------------------------------------+
  // | M E T H O D S  												   |
  // +-----------------------------------------+
  public int getVersion_2() { return 0; }

	@Override
	public WelmevioCode parse(String code) throws WelmevioCodeException
	{
	  if(code == null) throw new WelmevioCodeException("NULL CODE");
	  
	  if(code.length()==7)
	  {
	    if(!code.startsWith("0")) throw new WelmevioCodeException("INVALID CODE VERSION: " + code);
	    code = code.substring(1);
	  }
	  
	  // For example, "0091202" becomes "091202", which splits into family "09", code "12" and
	  // revision "02". Lengths such as 5 or 8 are rejected.
	  if(code.length() != CODE_LENGHT) throw new WelmevioCodeException("INVALID CODE LENGTH: " + code.length());
	  String family = code.substring(0, 2);
	  String c = code.substring(2,4);
	  String revision = code.substring(4, 6);
	  return new DefaultWelmevioCode(0, family, c, revision);
	}

	public boolean validate(String code)
	{
    try
    {
      parse(code);
      return true;
    } catch(Exception e)
    {
      // Every rejected input, including null, prints a stack trace before false is returned.
      e.printStackTrace();
      return false;
    }
	}
}
