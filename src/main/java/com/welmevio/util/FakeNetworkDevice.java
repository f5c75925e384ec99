/*
 * Stands in for an Ethernet discovery device backed by a DummyNetworkInterface whose address and
 * MAC are fixed in the constructor. It reports type SERIAL, version V1 and model "fake-model", is
 * always alive and has no firmware. applySettings and the listener methods ignore their arguments.
 */
package com.welmevio.util;

import com.welmevio.spec.device.discovery.EthernetNetworkDevice;
import com.welmevio.spec.device.discovery.NetworkDevice;
import com.welmevio.spec.model.FirmwareInfo;
import com.welmevio.util.impl.net.DummyNetworkInterface;
import com.welmevio.util.net.NetworkSettings;
import com.welmevio.util.net.NetworkUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Objects;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.ObjectHelper;
import net.ihg.util.StringUtil;

public class FakeNetworkDevice implements EthernetNetworkDevice
{
	/**
	 * Read once at class load. When this is null, each instance gets a freshly generated random
	 * MAC instead.
	 */
	private static final String FAKE_MAC_ADDRESS = ConfigurationHelper.getGlobal()
																		.getStringX("com.welmevio.network.FakeMAC", 
																				"com.welmevio.network.FakeMAC", null);

	private DummyNetworkInterface dni;
	
	public FakeNetworkDevice(String ip)
	{
		super();
		
		dni = new DummyNetworkInterface();
		
		try
		{
			// An empty ip means the local host, a device path such as "/dev/ttyS1" means no
			// address, and anything else is resolved by name.
			if(ObjectHelper.isVoid(ip))
			{
				dni.setAddress(InetAddress.getLocalHost());
			}
			else if(ip.startsWith("/dev/"))
			{
				dni.setAddress(null);
			}
			else
			{
				dni.setAddress(InetAddress.getByName(ip));
			}
		}
		catch (UnknownHostException e)
		{
			// A resolution failure is only printed, so the address stays unset and construction
			// continues on to assign the MAC.
			e.printStackTrace();
		}

		if(Objects.nonNull(FAKE_MAC_ADDRESS))
		{
			dni.setMacAddress(NetworkUtil.addressFromHexString(FAKE_MAC_ADDRESS));
		}
		else
		{
			// Builds six two-character hex groups joined with dots, for example
			// "3F.A0.07.C2.1B.9E", and parses them into the MAC.
			dni.setMacAddress(NetworkUtil.addressFromHexString(
					StringUtil.generateRandomString("0123456789ABCDEF",2)+"."+
					StringUtil.generateRandomString("0123456789ABCDEF",2)+"."+
					StringUtil.generateRandomString("0123456789ABCDEF",2)+"."+
					StringUtil.generateRandomString("0123456789ABCDEF",2)+"."+
					StringUtil.generateRandomString("0123456789ABCDEF",2)+"."+
					StringUtil.generateRandomString("0123456789ABCDEF",2)));
		}
	}

	@Override
	public NetworkDevice.Type getType()
	{
		return NetworkDevice.Type.SERIAL;
	}

	@Override
	public NetworkDevice.Version getVersion()
	{
		return NetworkDevice.Version.V1;
	}

	@Override
	public NetworkSettings getNetwork()
	{
		// Returns the internal interface itself rather than a copy, so a caller's changes to it
		// show up in this device.
		return dni;
	}

	@Override
	public String getModel()
	{
		return "fake-model";
	}

	@Override
	public void applySettings(NetworkSettings ns) throws IOException
	{
	}

	@Override
	public FirmwareInfo getFirmwareInfo()
	{
		return new FirmwareInfo();
	}

	@Override
	public void register(NetworkDevice.NetworkDeviceListener listener)
	{
	}

	public void remove(NetworkDevice.NetworkDeviceListener listener)
	{
	}

	@Override
	public boolean isAlive()
	{
		return true;
	}

	@Override
	public boolean hasFirmware()
	{
		return false;
	}

	@Override
	public FirmwareInfo figureOutFirmware()
	{
		// Returns null, while getFirmwareInfo returns a new empty FirmwareInfo on each call.
		return null;
	}

}
