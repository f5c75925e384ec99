/*
 * Finds AdvanNet server instances on the local network and keeps a registry of live ones keyed by
 * id. A discovery pass broadcasts a UDP request from each non-loopback, non-VMware, non-VirtualBox
 * interface and accepts a reply only if it has status 0, a version not below the minimum, a MAC,
 * and a candidate that passes validate(). Instances that stop answering move from instancesByID to
 * recoverableInstancesByID, so a later reply or direct lookup reuses the same object. All three
 * entry points share one semaphore permit: discover() skips its pass if one is running, while
 * clear() and discoverAtAddress() wait.
 */
package com.welmevio.advannetlib.impl.device;

import com.welmevio.advannetlib.impl.DefaultAdvanNetServerInstance;
import com.welmevio.advannetlib.spec.AdvanNetException;
import com.welmevio.advannetlib.spec.AdvanNetLib;
import com.welmevio.advannetlib.spec.AdvanNetServerInstance;
import com.welmevio.os.OSManager;
import com.welmevio.os.OSUtil;
import com.welmevio.os.spec.NetworkManagement;
import com.welmevio.spec.device.discovery.ProtocolException;
import com.welmevio.spec.device.discovery.v1.RequestPacket_V1;
import com.welmevio.spec.device.discovery.v1.ResponsePacket_V1;
import com.welmevio.util.LogUtil;
import com.welmevio.util.net.NetworkSettings;
import com.welmevio.util.net.NetworkUtil;

import java.io.IOException;
import java.net.BindException;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;

import net.ihg.util.ClassFactoryManager;
import net.ihg.util.ConfigurationHelper;
import net.ihg.util.GenericVersion;
import net.ihg.util.HexStringX;

/**
 * Provides functionality for discovering AdvanNet devices over the network
 * using UDP protocol.
 */
public class AdvanNetDiscoveryProtocol_V1 extends AdvanNetDiscovererSupport {

	/**
	 * Requests go to this port; each request socket is bound to its interface address on
	 * ADVANNET_V1_LOCAL_PORT and reads the replies there.
	 */
	private static final int ADVANNET_V1_REMOTE_PORT = 3163;

	private static final int ADVANNET_V1_LOCAL_PORT = 3167;

	/**
	 * Receive timeout in milliseconds for each socket.receive; with the defaults, one interface is
	 * listened to for at most about 3 × 1500 ms.
	 */
	private static final int ADVANNET_TIMEOUT = ConfigurationHelper
			.getGlobal().getInt("advannetlib.discovery.udp.timeout", 1500);

	/**
	 * Counts receive attempts, whether a reply arrives or the wait times out, so with the default
	 * 3 at most three replies are handled per interface.
	 */
	private static final int ADVANNET_RETRIES = ConfigurationHelper.getGlobal()
			.getInt("advannetlib.discovery.udp.retries", 3);

	/**
	 * Limited broadcast address, resolved once in the static block; it stays null if resolution
	 * fails.
	 */
	private static InetAddress REMOTE_ADDRESS;

	/**
	 * Single permit guarding instancesByID and recoverableInstancesByID.
	 */
	private Semaphore sem = new Semaphore(1);

	static {
		try {
			REMOTE_ADDRESS = InetAddress.getByName("255.255.255.255");
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onInit() {
		super.onInit();
		getConfigurationHelper();
	}

	@Override
	public Iterator<AdvanNetServerInstance> discover() {
		executeDiscovery();
		// If the pass was skipped (disabled or already running), this still returns the instances
		// found by earlier passes.
		return instancesByID.values().iterator();
	}

	@Override
	public void clear() {
		// The flag makes sure the permit is released only if acquire() succeeded, for example not
		// after an interrupted wait.
		boolean acquired = false;
		try {
			sem.acquire();
			acquired = true;
			instancesByID.clear();
		} catch (Throwable e) {
			log.error("Error: " + e.getMessage());
			if (log.isDebugEnabled()) {
				log.debug("", e);
			}
		} finally {
			if (acquired) {
				sem.release();
			}
		}
	}

	private void executeDiscovery() {
		if (!enableDiscovery)
			return;
		try {
			// tryAcquire returns at once instead of queueing a second pass; the warning is
			// rate-limited to one per 10 × 60 × 1000 ms (ten minutes).
			if (!sem.tryAcquire()) {
				if (LogUtil
						.shouldLogWithTimeFrequency(
								this.getClass().getName() + "DIS_AL", 10 * 60
										* 1000)) {
					log.warn("executeDiscovery() AdvanNet discovery execution already in progress...");
				}
				return;
			}
			try {

				if (log.isDebugEnabled()) {
					log.debug("ProtocolExecutor() executing AdvanNet discovery protocol...");
				}

				// Every known id starts out as lost and is struck off when it replies; for
				// example, known {A,B} and replies {B,C} add C and park A.
				Set<String> lostInstances = new HashSet<String>(
						instancesByID.keySet());
				try {
					Map<String, AdvanNetServerInstance> available = foundInstances();
					for (String id : available.keySet()) {
						// Existing entries are kept rather than replaced, so callers holding an
						// instance keep the same object.
						if (!instancesByID.containsKey(id)) {
							if (log.isDebugEnabled()) {
								log.debug("Detected AdvanNet instance at IP: "
										+ available.get(id).getAddress());
							}
							instancesByID.put(id, available.get(id));
						}
						lostInstances.remove(id);
					}
					for (String id : lostInstances) {
						if (log.isDebugEnabled()) {
							log.debug("AdvanNet instance at IP "
									+ instancesByID.get(id).getAddress()
									+ " is no longer available.");
						}
						AdvanNetServerInstance disc = instancesByID.remove(id);
						// Lost instances are parked rather than dropped, so the same object is
						// reused when they answer again.
						recoverableInstancesByID.put(id, disc);
					}
				} catch (Exception e) {
					log.warn(
							"Unknown error looking up devices: "
									+ e.getMessage(), e);

				}
			} catch (Throwable e) {
				log.error("Error: " + e.getMessage());
				if (log.isDebugEnabled()) {
					log.debug("", e);
				}
			} finally {
				sem.release();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Returns id to instance for every accepted reply on every interface; a failure on one
	 * interface is logged and the loop goes on, and the result is empty when nothing answers.
	 */
	private Map<String, AdvanNetServerInstance> foundInstances() {

		Map<String, AdvanNetServerInstance> map = new HashMap<String, AdvanNetServerInstance>();

		// Per id, the MACs seen in this pass, used to notice one id answering from several MACs.
		Map<String, Collection<String>> macs = new HashMap<String, Collection<String>>();
		DatagramSocket socket = null;
		try {
			Set<String> names = OSManager.getGlobal().getNetworkManager()
					.getDevices(new NetworkManagement.DeviceFilter() {
						@Override
						public boolean accepts(NetworkSettings ns) {
							InetAddress address = ns.getAddress();
							if (address == null || address.getAddress() == null) {
								return false;
							}
							return !NetworkUtil.isLoopback(address)
									&& !OSUtil.isVMWareNetwork(ns)
									&& !OSUtil.isVirtualBoxNetwork(ns);
						}
					});
			// With no usable interface the loop does nothing, so an empty map is returned after
			// the network manager is reset.
			if (names.size() == 0) {
				OSManager.getGlobal().getNetworkManager().reset();
			}
			for (String name : names) {
				try {
					NetworkSettings settings = OSManager.getGlobal()
							.getNetworkManager().getSettings(name);
					InetAddress local = settings.getAddress();

					socket = sendUDPRequests(local);
					// One 256-byte buffer is reused for every receive; longer datagrams are
					// truncated to it.
					DatagramPacket received = new DatagramPacket(
							new byte[256], 256);
					socket.setSoTimeout(ADVANNET_TIMEOUT);
					int retries = ADVANNET_RETRIES;
					while (retries-- > 0) {
						InetAddress address;
						String mac;
						AdvanNetServerInstance candidate;
						try {
							socket.receive(received);
							if (received != null) {
								if (log.isDebugEnabled()) {
									log.debug("Received packet: "
											+ HexStringX.printHex(
													received.getData(),
													received.getOffset(),
													received.getLength()));
								}

								ResponsePacket_V1 response = new ResponsePacket_V1(
										received.getData());

								address = received.getAddress();

								// Replies with a non-zero status are skipped and logged at a
								// limited rate.
								if (response.getStatus() != 0) {
									LogUtil.logWithFrequency(
											this.getClass().getName(),
											200,
											log,
											"Status code["
													+ response.getStatus()
													+ "] invalid", 2);
									continue;
								}
								GenericVersion advannetVersion = response
										.getVersion();
								if (AdvanNetLib.getGlobal()
										.getMinAdvanNetVersion()
										.compareTo(advannetVersion) > 0) {
									log.error("AdvanNet["
											+ advannetVersion
											+ "] instance at ip "
											+ address
											+ " has a lower version than the supported version: "
											+ AdvanNetLib.getGlobal()
													.getMinAdvanNetVersion());
									continue;
								}
								// A version above the maximum is only logged, and the reply is
								// still accepted.
								if (AdvanNetLib.getGlobal()
										.getMaxAdvanNetVersion()
										.compareTo(advannetVersion) < 0) {
									LogUtil.logWithFrequency(
											this.getClass().getName()
													+ "ADVANNET_VERSION_FAILED", 200, log, 
													"AdvanNet["
													+ advannetVersion
													+ "] instance at ip "
													+ address
													+ " has a higher version than the supported version: "
													+ AdvanNetLib
															.getGlobal()
															.getMaxAdvanNetVersion()
													+ ". In case of errors try to update to a newer AdvanNetLib version",2);
								}
								byte[] macBytes = response.getMacAddress();
								// Replies without a MAC are skipped; the hex dump goes out at warn
								// level, but only when debug is enabled.
								if (macBytes == null) {
									if (log.isDebugEnabled()) {
										log.warn("Cannot get mac address from response: "
												+ HexStringX
														.printHex(
																received
																		.getData(),
																0,
																received
																		.getLength()));
									}
									continue;
								}
								mac = NetworkUtil.getMacAddress(macBytes);
								candidate = getInstance(
										address, response.getVersion());
								// The id read below, which keys both maps, is used only after
								// validate() has succeeded.
								if (!validateCandidate(candidate)) {
									continue;
								}
								AdvanNetServerInstance recovered = recoverableInstancesByID
										.get(candidate.getId());
								// A parked object replaces the new candidate to keep identity; it
								// leaves the parked map only when it is first added to this pass's
								// result.
								if (recovered != null) {
									candidate = recovered;
								}
								Collection<String> macCol = macs
										.get(candidate.getId());
								if (macCol == null) {
									macCol = new HashSet<String>();
									macs.put(candidate.getId(), macCol);
								}
								// An id already found with a new MAC only triggers a warning and
								// keeps the first entry; a new id is added; the same id and MAC
								// seen again, such as replies to both broadcasts, just records the
								// MAC.
								if (map.containsKey(candidate.getId())
										&& !macCol.contains(mac)) {
									LogUtil.logWithFrequency(
											this.getClass().getName()
													+ "morethanone["
													+ candidate.getId()
													+ "]",
													200,
													log,
													"AdvanNet instance["
															+ candidate
																	.getId()
															+ "] may be linked to more than one MAC address",
															2);
								} else if (!map.containsKey(candidate
										.getId())) {
									if (log.isDebugEnabled()) {
										log.debug("Adding candidate: "
												+ candidate.getId());
									}
									map.put(candidate.getId(), candidate);
									recoverableInstancesByID
											.remove(candidate.getId());
								}
								macCol.add(mac);

								if (log.isDebugEnabled()) {
									log.debug("Received packet [source ip: "
											+ local
											+ " remote ip: "
											+ address
											+ " with mac: "
											+ mac);
								}
							}
						} catch (ProtocolException e) {
							log.error("", e);
						} catch (SocketTimeoutException e) {
							// no response within the timeout, try again
						}
					}
				} catch (BindException e) {

					log.error("BindException error. Perhaps the network interface "
							+ name + " is down?");
					log.info("Network interfaces will be rescanned.");
					// A failed bind on this interface resets the network manager so the interface
					// list is read again.
					OSManager.getGlobal().getNetworkManager().reset();
					if (log.isDebugEnabled()) {
						log.debug("", e);
					}
				} catch (IOException e) {
					log.error("IO error on network interface " + name + ": "
							+ e.getMessage());
					if (log.isDebugEnabled()) {
						log.debug("", e);
					}
				} finally {
					// Each interface's socket is closed before the next one is opened.
					if (socket != null) {
						socket.close();
					}
				}
			}
		} catch (Exception e) {
			log.error("Unknown error searching AdvanNet instances. Error message: "
					+ e.getMessage(), e);
		}
		return map;

	}

	/**
	 * Returns true only when validate() completes. Connect and IO failures are logged as errors;
	 * AdvanNetException is logged at a limited rate, with its stack trace only in debug mode; any
	 * other exception reaches the caller.
	 */
	private boolean validateCandidate(AdvanNetServerInstance candidate) {
		if (log.isDebugEnabled()) {
			log.debug("Candidate detected at address: "
					+ candidate.getAddress());
		}
		try {
			candidate.validate();
			if (log.isDebugEnabled()) {
				log.debug("Candidate id: " + candidate.getId());
			}
			return true;
		} catch (ConnectException e1) {
			log.error("Connect error, AdvanNet instance at ip "
					+ candidate.getAddress()
					+ " cannot be found. It is up and running?");
		} catch (IOException e1) {
			log.error("IO error, AdvanNet instance at ip "
					+ candidate.getAddress()
					+ " cannot be found. It is up and running?");
		} catch (AdvanNetException e1) {
			if (log.isDebugEnabled()) {
				LogUtil.logWithFrequency(this.getClass().getName()
						+ "ADVANNET_VALIDATION_FAILED", 200, log, 
								"AdvanNet instance at ip "
								+ candidate.getAddress()
								+ " failed validation: " + e1.getMessage(), e1,4);
			} else {
				LogUtil.logWithFrequency(this.getClass().getName()
						+ "ADVANNET_VALIDATION_FAILED", 200, log, 
								"AdvanNet instance at ip "
								+ candidate.getAddress()
								+ " failed validation: " + e1.getMessage(),4);
			}
		}
		return false;
	}

	/**
	 * Sends the same request twice, 50 ms apart, and returns the still-open socket for the caller
	 * to read and close. On IOException the socket is closed and the exception rethrown; an
	 * interrupt stops sending early but the socket is still returned.
	 */
	private DatagramSocket sendUDPRequests(InetAddress local)
			throws IOException, ProtocolException {
		DatagramSocket socket;
		byte[] buff = createPacket();
		DatagramPacket packet = new DatagramPacket(buff, buff.length,
				REMOTE_ADDRESS, ADVANNET_V1_REMOTE_PORT);
		// Created unbound so that SO_REUSEADDR can be set before bind, which the socket API
		// requires for the option to take effect.
		socket = new DatagramSocket(null);
		try {
			socket.setReuseAddress(true);
			socket.setBroadcast(true);
			socket.bind(new InetSocketAddress(local, ADVANNET_V1_LOCAL_PORT));
			socket.send(packet);
			Thread.sleep(50);
			socket.send(packet);
			Thread.sleep(50);
		} catch (InterruptedException ex) {
			if (log.isDebugEnabled()) {
				log.debug("Interruption captured. Discovery packets stopped.");
			}
		} catch (IOException ex) {
			socket.close();
			throw ex;
		}
		return socket;
	}

	private byte[] createPacket() throws ProtocolException {
		RequestPacket_V1 packet = new RequestPacket_V1();
		// The request carries this library's version.
		packet.setAdvanNetLibVersion(AdvanNetLib.getGlobal().getVersion());
		return packet.getBytes();
	}

	private AdvanNetServerInstance getInstance(InetAddress address,
			GenericVersion version) {
		// The class factory key decides the concrete type; the cast requires it to be a
		// DefaultAdvanNetServerInstance, and only the address is set here.
		DefaultAdvanNetServerInstance instance = (DefaultAdvanNetServerInstance) ClassFactoryManager
				.getGlobal().getInstance("ADVANNET_INSTANCE");
		instance.setAddress(address);
		return instance;

	}

	@Override
	/**
	 * Discover if there is a AdvanNet device at address.
	 */
	public AdvanNetServerInstance discoverAtAddress(InetAddress address) {
		boolean acquired = false;
		try {
			sem.acquire();
			acquired = true;
			AdvanNetServerInstance candidate = getInstance(
					address, null);
			if (!validateCandidate(candidate)) {
				return null;
			}
			if (instancesByID.containsKey(candidate.getId())) {
				return instancesByID.get(candidate.getId());
			} else {
				AdvanNetServerInstance recovered = recoverableInstancesByID
						.get(candidate.getId());
				if (recovered != null) {
					candidate = recovered;
					recoverableInstancesByID.remove(candidate.getId());
					instancesByID.put(candidate.getId(), candidate);
					return candidate;
				} else {
					instancesByID.put(candidate.getId(), candidate);
					return candidate;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (acquired) {
				sem.release();
			}
		}
		return null;
	}

}
