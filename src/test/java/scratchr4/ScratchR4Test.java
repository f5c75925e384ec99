package scratchr4;
import com.welmevio.reader.impl.welmevio.*;
import org.junit.Test;
public class ScratchR4Test {
	@Test public void t() throws Exception {
		java.net.ServerSocket s = new java.net.ServerSocket(0);
		java.util.Map m = new java.util.HashMap(); m.put("class", ADRD_M4_100_Module.class.getName());
		ADRD_M4_100_Module r = (ADRD_M4_100_Module) net.ihg.util.ClassFactoryManager.getGlobal().getInstance(m);
		r.setIP("127.0.0.1:" + s.getLocalPort());
		try { r.init(); } catch (Throwable e) { e.printStackTrace(); }
	}
}
