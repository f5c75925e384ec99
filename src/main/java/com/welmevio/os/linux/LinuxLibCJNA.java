/*
 * Binds the C library's open through JNA direct mapping: loading LinuxCLibDirectMapping registers
 * its native method against library c, and m_ClibC exposes that one instance through the LinuxCLib
 * interface; the constants are open flags.
 */
package com.welmevio.os.linux;

import com.sun.jna.Library;
import com.sun.jna.Native;

public class LinuxLibCJNA
{

	public static int O_RDWR = 0x2;
	public static int O_NONBLOCK = 0x800;
	public static int O_NOCTTY = 0x100;
	public static int O_NDELAY = 0x800;
	public static int O_CREAT = 0x40;

	public interface LinuxCLib extends Library
	{
		int open( String pathname, int flags );
	}

	public static class LinuxCLibDirectMapping implements LinuxCLib
	{
		static
		{
			try {
				Native.register( "c" );
			} catch( Exception e ) {
				e.printStackTrace();
			}
		}

		public native int open( String pathname, int flags );
	}

	static LinuxCLibDirectMapping m_ClibCDM = new LinuxCLibDirectMapping();

	public static LinuxCLib m_ClibC = m_ClibCDM;
}
