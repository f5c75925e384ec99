package com.welmevio.agent;

import static org.junit.Assert.assertEquals;

import com.welmevio.spec.reader.ReaderParam;
import com.welmevio.util.DeviceUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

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
		Path src = Paths.get("deploy"), base = tmp.getRoot().toPath();
		for (Path p : (Iterable<Path>) Files.walk(src)::iterator) {
			if (!Files.isDirectory(p)) {
				Files.createDirectories(base.resolve(src.relativize(p)).getParent());
				Files.copy(p, base.resolve(src.relativize(p)));
			}
		}
		File params = new File(base.toFile(), "conf/META-INF/parameters.xml");
		Files.writeString(params.toPath(), Files.readString(params.toPath()).replace(">500<", ">750<")
				.replace("<parameters>", "<parameters><system><PROCESSOR_ECHO_VERBOSE>true</PROCESSOR_ECHO_VERBOSE></system>"));
		System.setProperty("KEONNBASE", base.toString());
		System.setProperty("KEONNDEPLOY", base.resolve("conf").toString());
		Start start = new Start();
		Thread t = new Thread(start::start);
		t.setDaemon(true);
		t.start();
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
