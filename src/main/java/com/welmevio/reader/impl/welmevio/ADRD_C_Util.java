/*
 * Empty class that declares no members.
 */
package com.welmevio.reader.impl.welmevio;

public class ADRD_C_Util {

}
