package com.welmevio.impl.advannet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welmevio.spec.advannet.AdvanNetInstance;
import com.welmevio.spec.advannet.AdvanNetInstance.OperationState;
import com.welmevio.spec.event.AdvanNetEvent.AdvanNetEventType;
import com.welmevio.util.AdvanNetUtil;

import net.ihg.util.ApplicationName;

import org.junit.BeforeClass;
import org.junit.Test;

/** The agent's status: state messages with a time to live, and the operation state they give. */
public class DefaultAdvanNetInstanceTest {

	/** The aliases of the shipped deploy folder, as the agent's start sets them. */
	@BeforeClass
	public static void deploy() {
		ApplicationName.setAppDeployDir("deploy/conf");
	}

	@Test(timeout = 10000)
	public void repeatedProblemIsOneMessageUntilItsTimeToLiveEnds() throws Exception {
		AdvanNetInstance status = AdvanNetUtil.getStatus();
		status.addMessage(AdvanNetUtil.createMessage(AdvanNetEventType.ADVANNET_COMM_PROBLEM, "server r3 down"), 300L);
		status.addMessage(AdvanNetUtil.createMessage(AdvanNetEventType.ADVANNET_COMM_PROBLEM, "server r3 down"), 300L);
		assertEquals(1, status.getMessages(m -> m.getMessage().contains("r3")).size());
		assertTrue(status.getOperationState().contains(OperationState.COMM_PROBLEMS));
		Thread.sleep(600);
		assertEquals(0, status.getMessages(m -> m.getMessage().contains("r3")).size());
	}

	/** The instance id ends in the port of the agent's REST API. */
	@Test
	public void idEndsInTheRestPort() {
		assertTrue(AdvanNetUtil.getStatus().getID(), AdvanNetUtil.getStatus().getID().endsWith("-3161"));
	}
}
