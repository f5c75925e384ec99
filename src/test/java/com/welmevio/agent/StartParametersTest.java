package com.welmevio.agent;

import static org.junit.Assert.assertEquals;

import com.welmevio.spec.reader.ReaderParam;
import com.welmevio.util.DeviceUtil;

import net.ihg.util.ClassFactoryUtil;
import net.ihg.util.xmap.XMLMarshallable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Boots the agent on a copy of deploy/ whose parameters.xml sets the reader's INV_READ_TIME of sim1 and
 * the verbose setting of its echo processor.
 */
public class StartParametersTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 60000)
	public void parametersXmlSetsTheReaderParameterAtBoot() throws Exception {
		DeployCopy copy = new DeployCopy(tmp.getRoot().toPath());
		// the echo processor stays: its verbose setting is what the <system> entry sets
		copy.replace("conf/META-INF/connectors.xml", DeployCopy.Seen.class.getName(), "com.welmevio.device.impl.processor.EchoInventoryProcessor");
		copy.replace("conf/META-INF/parameters.xml", ">500<", ">750<");
		copy.replace("conf/META-INF/parameters.xml", "<parameters>", "<parameters><system><PROCESSOR_ECHO_VERBOSE>true</PROCESSOR_ECHO_VERBOSE></system>");
		Start start = copy.start();
		try {
			while (!start.isStarted()) Thread.sleep(100);
			assertEquals(750, DeviceUtil.getDeviceByID("sim1").getParameter(ReaderParam.INV_READ_TIME));
			// a <system> parameter reaches the processor it names
			assertEquals(Boolean.TRUE, ((XMLMarshallable) ClassFactoryUtil.getRunningInstanceById("PROCESSOR_ECHO")).toXMap().get("verbose"));
		} finally {
			start.stop();
		}
	}
}
