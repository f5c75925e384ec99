package com.welmevio.util;

import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.RFIDDevice;
import com.welmevio.spec.model.Antenna;
import com.welmevio.spec.reader.RFIDConfigException;
import com.welmevio.spec.reader.RFIDMux;
import com.welmevio.util.tree.TreeLevelIteratorImpl.LevelOrder;
import com.welmevio.util.tree.TreeNode;
import com.welmevio.util.tree.TreeNodeImpl;
import com.welmevio.util.tree.TreeTraverser;
import com.welmevio.util.tree.TreeTraverser.TraverserListener;
import com.welmevio.util.tree.TreeTraverser.TraverserListenerEvent;
import com.welmevio.util.tree.TreeTraverser.TraverserType;
import com.welmevio.util.tree.TreeTraverserImpl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;

import net.ihg.util.log.ClassLog;

/**
 * Antenna utility methods for internal use.
 */
public class AntennaStructureUtil {

	private static final ClassLog log = ClassLog
			.getClassLog("AntennaUtil");

	//
	// -- PUBLIC METHODS --
	//
	public static boolean areAntennasSymmetric(Device d, boolean checkPowerOf2) {
		
		List<Antenna> l = d.getAntennas();

		// collect the reader ports and the antennas connected to each mux port
		List<Integer> ports = new ArrayList<Integer>();
		Map<Integer, List<Antenna>> mux1 = new HashMap<Integer, List<Antenna>>();
		Map<Integer, List<Antenna>> mux2 = new HashMap<Integer, List<Antenna>>();
		populateAntennaMaps(l, ports, mux1, mux2);
		
		
		// no two EN1 muxes should have different number of connected antennas
		int tmp = 0;
		// Groups are per mux port number, not per physical mux: every used port number must have
		// the same antenna count. Muxes on reader ports 1 and 2, each using mux ports 1 and 2,
		// give {1:2, 2:2} and pass. If the second mux uses only port 1, the result is {1:2, 2:1}
		// and fails. Lists are never empty, so tmp is 0 only before the first entry.
		for (Integer port : mux1.keySet())
		{
			if (tmp != 0 && mux1.get(port).size() != tmp)
				return false;
			tmp = mux1.get(port).size();
		}
		
		// no two EN2 muxes should have different number of connected antennas
		tmp = 0;
		for (Integer port : mux2.keySet())
		{
			if (tmp != 0 && mux2.get(port).size() != tmp)
				return false;
			tmp = mux2.get(port).size();
		}
		
		// Despite the flag's name, this step only rejects gaps between used port numbers: 1,2,4
		// fail. It does not require the numbers to start at 1, so 2,3 pass.
		if (checkPowerOf2)
		{
			// no antenna should be connected to port 3 if no other antenna is connected to port 2
			// connections in mux1 should be continuous (1, 2, 3, ...)
			Set<Integer> orderSet = new TreeSet<Integer>();
			for (Integer port : mux1.keySet())
				orderSet.add(port);
			
			Integer old = null;
			for (Integer port : orderSet)
			{
				if (old != null && port - old > 1)
					return false;
				old = port;
			}
			
			// connections in mux2 should be continuous (1, 2, 3, ...)
			orderSet.clear();
			for (Integer port : mux2.keySet())
				orderSet.add(port);
			
			old = null;
			for (Integer port : orderSet)
			{
				if (old != null && port - old > 1)
					return false;
				old = port;
			}
		}
		
		return true;
	}
	
	/**
	 * Builds the antenna tree of the device: reader, muxes and antennas.
	 * 
	 * @param d
	 * @return
	 * @throws RFIDConfigException when an antenna and a mux share the same port
	 */
	public static TreeNode<RFIDDevice> getNetwork(Device d) 
		throws RFIDConfigException
	{
		
		TreeNodeImpl<RFIDDevice> root = new TreeNodeImpl<RFIDDevice>(null);
		
		// add Reader node as a root leaf
		TreeNodeImpl<RFIDDevice> readerNode = new TreeNodeImpl<RFIDDevice>(root);
		readerNode.setNodeObject(d.getReader());

		// add antennas directly connected to the reader
		Map<Integer, TreeNodeImpl<RFIDDevice>> antennasInReader =
				new LinkedHashMap<Integer, TreeNodeImpl<RFIDDevice>>();
		// Direct antennas are added first, so that mux creation below can detect an antenna
		// already occupying the same reader port.
		List<Antenna> antennas = DeviceUtil.getAntennasWithoutMux(d);
		for (Antenna antenna : antennas)
		{
			TreeNodeImpl<RFIDDevice> antennaNode = new TreeNodeImpl<RFIDDevice>(readerNode);
			antennaNode.setNodeObject(antenna);
			readerNode.addChild(antennaNode);
			antennasInReader.put(antenna.getReaderPort(), antennaNode);
		}
		
		// add muxes connected, first level, to the reader
		Map<Integer, TreeNodeImpl<RFIDDevice>> muxesInReader =
				new LinkedHashMap<Integer, TreeNodeImpl<RFIDDevice>>();
		Map<String, TreeNodeImpl<RFIDDevice>> antennasInMuxes =
				new LinkedHashMap<String, TreeNodeImpl<RFIDDevice>>();
		// The first-level pass must run before the second-level one. It fills muxesInReader, which
		// second-level antennas reuse, and antennasInMuxes, which is used to detect an antenna and
		// a second-level mux on the same first-level port.
		antennas = DeviceUtil.getAntennasInMuxLevel(d, 1);
		for (Antenna antenna : antennas)
		{
			TreeNodeImpl<RFIDDevice> muxNode = muxesInReader.get(antenna.getReaderPort());
			if (muxNode == null)
			{
				if (antennasInReader.containsKey(antenna.getReaderPort()))
				{
					String msg = "Invalid antenna configuration. Antenna " +
							antenna.getReaderPort() + " and mux share the " +
									"same reader port!!";
					log.warn(msg);
					throw new RFIDConfigException(msg);
				}

				muxNode = new TreeNodeImpl<RFIDDevice>(readerNode);
				// Muxes are not described by the device, so each mux node holds a placeholder
				// object; node identity distinguishes them.
				muxNode.setNodeObject(new DummyRFIDMux());
					
				muxesInReader.put(antenna.getReaderPort(), muxNode);
				readerNode.addChild(muxNode);
				
			}
			TreeNodeImpl<RFIDDevice> antennaNode = new TreeNodeImpl<RFIDDevice>(muxNode);
			antennaNode.setNodeObject(antenna);
			muxNode.addChild(antennaNode);
			// The key is "readerPort.muxPort", e.g. "2.3" for reader port 2, mux port 3.
			antennasInMuxes.put(antenna.getReaderPort() + "." + antenna.getMuxPort(), antennaNode);
		}

		// add muxes connected, second level, to the reader
		Map<String, TreeNodeImpl<RFIDDevice>> muxes2InReader =
				new LinkedHashMap<String, TreeNodeImpl<RFIDDevice>>();
		antennas = DeviceUtil.getAntennasInMuxLevel(d, 2);
		for (Antenna antenna : antennas)
		{
			TreeNodeImpl<RFIDDevice> muxNode = muxesInReader.get(antenna.getReaderPort());
			if (muxNode == null)
			{
				if (antennasInReader.containsKey(antenna.getReaderPort()))
				{
					String msg = "Invalid antenna configuration. Antenna " +
							antenna.getReaderPort() + " and mux share the " +
							"same reader port!!";
					log.warn(msg);
					throw new RFIDConfigException(msg);
				}
				
				muxNode = new TreeNodeImpl<RFIDDevice>(readerNode);
				muxNode.setNodeObject(new DummyRFIDMux());
				
				muxesInReader.put(antenna.getReaderPort(), muxNode);
				readerNode.addChild(muxNode);
			}
			
			// Second-level mux nodes are looked up by reader port and mux port.
			TreeNodeImpl<RFIDDevice> mux2Node = muxes2InReader.get(
					antenna.getReaderPort() + "." + antenna.getMuxPort());
			if (mux2Node == null)
			{
				if (antennasInMuxes.containsKey(antenna.getReaderPort() + "." +
						antenna.getMuxPort()))
				{
					String msg = "getNetwork() invalid antenna configuration. " +
							"One antenna and second level mux share the" +
							" same first level mux port!!";
					log.warn(msg);
					throw new RFIDConfigException(msg);
				}
				
				if (antennasInReader.containsKey(antenna.getReaderPort()))
				{
					String msg = "getNetwork() invalid antenna configuration. " +
						"One antenna and mux share the same reader port!!";
					
					log.warn(msg);
					throw new RFIDConfigException(msg);
				}
				
				mux2Node = new TreeNodeImpl<RFIDDevice>(muxNode);
				mux2Node.setNodeObject(new DummyRFIDMux());
				
				muxes2InReader.put(antenna.getReaderPort() + "." + antenna.getMuxPort(), mux2Node);
				muxNode.addChild(mux2Node);
			}
			
			TreeNodeImpl<RFIDDevice> antennaNode = new TreeNodeImpl<RFIDDevice>(mux2Node);
			antennaNode.setNodeObject(antenna);
			mux2Node.addChild(antennaNode);
		}
	
		// The reader is attached last; the root itself holds a null object, so callers start at
		// its single child.
		root.addChild(readerNode);
		
		return root;
	}

	/**
	 * Given a three level anteannas tree, it returns the number of
	 * mux levels found in the tree
	 * 
	 * @param tree
	 * @return
	 */
	public static int getMuxLevels(TreeNode<RFIDDevice> tree)
	{
		
		// Number of distinct traversal levels holding at least one mux; 0 when the tree has no
		// mux.
		Map<Integer, Map<Tuple<Integer, RFIDMux>, 
			Integer[]>> map = getMuxMap(tree);
			
		return map.size();
	}
	
	/**
	 * Gets all the mux Levels from a Tree starting from mux level 1, the level 0 is the 
	 * reader level 
	 * 
	 * @param tree
	 * @return Map<Integer,Map<Tuple<Integer,RFIDMux>,Integer[]>>
	 */
	public static Map<Integer, Map<Tuple<Integer, RFIDMux>, Integer[]>> 
	getMuxMap(TreeNode<RFIDDevice> tree) 
	{
		TreeBranchCalculator branch =
				new TreeBranchCalculator(tree)
		{
			Map<Integer, Map<Tuple<Integer, RFIDMux>, Integer[]>> map =
					new HashMap<Integer, Map<Tuple<Integer,
					RFIDMux>, Integer[]>>();
			
			Map<RFIDMux, Integer[]> muxes = new HashMap<RFIDMux, Integer[]>();
			
			RFIDMux currentMux = null;
			int currentLevel;
			
			@Override
			public void leaveBranch(TraverserListenerEvent<RFIDDevice> event) {
				
				
			}
			@Override
			public void enterBranch(TraverserListenerEvent<RFIDDevice> event) {
				
				
			}
			
			@Override
			public void enterNode(TraverserListenerEvent<RFIDDevice> event) {
				RFIDDevice node = event.getTreeNode().getNodeObject();
				if (node instanceof RFIDMux)
				{
					// entering a new Mux, so add a new entry
					currentLevel = event.getNewLevel();
					currentMux = (RFIDMux) node;
					
					// The tuple key's port stays -1 when the mux has no children, or when its
					// first child is a mux and the parent's first child is not an antenna.
					int port = -1;
					// get the first child to extract the antenna port
					Iterator<TreeNode<RFIDDevice>> childs = event.getTreeNode()
							.getChilds().iterator();
					if (childs.hasNext())
					{
						TreeNode<RFIDDevice> child = childs.next();
						if (child.getNodeObject() instanceof Antenna)
							port = ((Antenna)child.getNodeObject()).getReaderPort();
						else if (child.getNodeObject() instanceof RFIDMux)
						{
							// in this case, the easiest way to get the port is by looking up the parent
							// and getting the parent first child
							TreeNode<RFIDDevice> parent = event.getTreeNode().getParent();
							
							childs = parent.getChilds().iterator();
								if (childs.hasNext())
								{
									child = childs.next();
									if (child.getNodeObject() instanceof Antenna)
										port = ((Antenna)child.getNodeObject()).getMuxPort();
								}
						}
					}
					
					
					Map<Tuple<Integer,RFIDMux>, Integer[]> levelMuxs = map.get(currentLevel);
					if (levelMuxs == null)
					{
						levelMuxs = new HashMap<Tuple<Integer,RFIDMux>, Integer[]>();
						map.put(currentLevel, levelMuxs);
					}
					
					Integer[] antennas = levelMuxs.get(currentMux);
					if (antennas == null)
					{
						// Slots are indexed by mux port minus one, so mux port 3 marks index 2; a
						// port outside 1..32 throws ArrayIndexOutOfBoundsException.
						antennas = new Integer[32];
						levelMuxs.put(
								new Tuple<Integer, RFIDMux>(port, currentMux), antennas);
						// The same array is also stored by mux so that later antenna nodes, which
						// only know the current mux, can mark their slots in it.
						muxes.put(currentMux, antennas);
					
					}
					
				}
				else if (currentMux != null && node instanceof Antenna)
				{
					Integer[] antennas = muxes.get(currentMux);
					int port = getMuxPort((Antenna)node, currentLevel);
					antennas[port - 1] = 1;
				}
				
			}
			
			// A first-level mux is entered at traversal level 2, so its antennas use the mux port;
			// a second-level mux is at level 3 and uses mux port 2. Any other level yields -1.
			private int getMuxPort(Antenna node, int level) {
				if (level == 2)
				{
					return node.getMuxPort();
				}
				else if (level == 3)
				{
					return node.getMuxPort2();
				}
				else
				{
					return -1;
				}
				
			}
			@Override
			public Object retValue() {
				return map;
			}
			@Override
			public void leaveNode(TraverserListenerEvent<RFIDDevice> event) {
				
			}
		};
		
		branch.run();
		
		return (Map<Integer, Map<Tuple<Integer, RFIDMux>, Integer[]>>) 
				branch.retValue();
	}
	

	/**
	 * 
	 * Gets all the mux Levels from a Tree starting from mux level 1, the level 0 is the 
	 * reader level 
	 * 
	 * 
	 * @param tree
	 * @return Map<Integer,Map<Tuple<Integer,RFIDMux>,List<Integer>>>
	 */
	public static Map<Integer, Map<Tuple<Integer, RFIDMux>, List<Integer>>> 
	getMuxMap2(TreeNode<RFIDDevice> tree) 
	{
		TreeBranchCalculator branch =
				new TreeBranchCalculator(tree)
		{
			Map<Integer, Map<Tuple<Integer, RFIDMux>, List<Integer>>> map =
					new HashMap<Integer, Map<Tuple<Integer,
					RFIDMux>, List<Integer>>>();
			
			Map<RFIDMux, List<Integer>> muxes = new HashMap<RFIDMux, List<Integer>>();
			
			RFIDMux currentMux = null;
			int currentLevel;
			
			@Override
			public void leaveBranch(TraverserListenerEvent<RFIDDevice> event) {
				
				
			}
			@Override
			public void enterBranch(TraverserListenerEvent<RFIDDevice> event) {
				
				
			}
			
			@Override
			public void enterNode(TraverserListenerEvent<RFIDDevice> event) {
				RFIDDevice node = event.getTreeNode().getNodeObject();
				if (node instanceof RFIDMux)
				{
					// entering a new Mux, so add a new entry
					currentLevel = event.getNewLevel();
					currentMux = (RFIDMux) node;
					
					int port = -1;
					// get the first child to extract the antenna port
					Iterator<TreeNode<RFIDDevice>> childs = event.getTreeNode()
							.getChilds().iterator();
					if (childs.hasNext())
					{
						TreeNode<RFIDDevice> child = childs.next();
						if (child.getNodeObject() instanceof Antenna)
							port = ((Antenna)child.getNodeObject()).getReaderPort();
						else if (child.getNodeObject() instanceof RFIDMux)
						{
							// in this case, the easiest way to get the port is by looking up the parent
							// and getting the parent first child
							TreeNode<RFIDDevice> parent = event.getTreeNode().getParent();
							
							childs = parent.getChilds().iterator();
								if (childs.hasNext())
								{
									child = childs.next();
									if (child.getNodeObject() instanceof Antenna)
										port = ((Antenna)child.getNodeObject()).getMuxPort();
								}
						}
					}
					
					
					Map<Tuple<Integer,RFIDMux>, List<Integer>> levelMuxs = map.get(currentLevel);
					if (levelMuxs == null)
					{
						levelMuxs = new HashMap<Tuple<Integer,RFIDMux>, List<Integer>>();
						map.put(currentLevel, levelMuxs);
					}
					
					List<Integer> antennas = levelMuxs.get(currentMux);
					if (antennas == null)
					{
						antennas = new ArrayList<Integer>();
						levelMuxs.put(
								new Tuple<Integer, RFIDMux>(port, currentMux), antennas);
						muxes.put(currentMux, antennas);
					
					}
					
				}
				else if (currentMux != null && node instanceof Antenna)
				{
					List<Integer> antennas = muxes.get(currentMux);
					int port = getMuxPort((Antenna)node, currentLevel);
					antennas.add(port);
				}
				
			}
			
			private int getMuxPort(Antenna node, int level) {
				if (level == 2)
				{
					return node.getMuxPort();
				}
				else if (level == 3)
				{
					return node.getMuxPort2();
				}
				else
				{
					return -1;
				}
				
			}
			@Override
			public Object retValue() {
				return map;
			}
			@Override
			public void leaveNode(TraverserListenerEvent<RFIDDevice> event) {
				
			}
		};
		
		branch.run();
		
		return (Map<Integer, Map<Tuple<Integer, RFIDMux>, List<Integer>>>) 
				branch.retValue();
	}

	public static boolean fastMuxModeCompliance(TreeNode<RFIDDevice> tree)
	{
		// A tree with no muxes complies. A mux with all 32 ports filled, or with none, never sets
		// busyPorts.
		boolean complies = true;
		Map<Integer, Map<Tuple<Integer, RFIDMux>, 
			Integer[]>> map = getMuxMap(tree);
		
		for (Entry<Integer, Map<Tuple<Integer, RFIDMux>, Integer[]>> keys1 :
			map.entrySet())
		{
			Integer level = keys1.getKey();
			Map<Tuple<Integer, RFIDMux>, Integer[]> levelMuxs = keys1.getValue();
			// Reset for each level: all muxes at one level must share the same count of busy
			// ports.
			int busyPorts = -1;
			for (Integer[] muxMap : levelMuxs.values())
			{
				for (int i = 0; i < muxMap.length; i++)
				{
					// Occupied slots must form a prefix starting at port 1. A filled slot after an
					// empty one fails; the index of the first empty slot after a filled one equals
					// the busy-port count. For example, ports 1-4 filled and 5 empty give 4, which
					// passes; ports 1-3 give 3, which fails the power-of-two test.
					if (i > 0)
					{
						// check that even complies
						int current = (muxMap[i] == null ? -1 : muxMap[i]);
						int previous = (muxMap[i-1] == null ? -1 : muxMap[i-1]);
						if (current == 1 && previous < 1)
						{
							log.warn("fastMuxModeCompliance() found an " +
									"empty port on a mux at level: " 
									+ level);
							complies = false;
							// Stops checking only this mux; the remaining muxes and levels are
							// still checked and logged.
							break;
						}
						else if (current < 1 && previous == 1)
						{
							// busy ports must be the same for all muxes
							if (busyPorts == -1)
								busyPorts = i;
							else if (busyPorts != i)
							{
								log.warn("fastMuxModeCompliance() found two " +
										"different muxes without the same used " +
										"ports at level: "
									+ level);
								complies = false;
							}
							
							if (!MathUtil.isPowerOfTwo(busyPorts))
							{
								log.warn("fastMuxModeCompliance() found a mux " +
										"with a number of connected antennas " +
										"that is not a power of two at level: "
									+ level);
								complies = false;
							}
						}
					}
				}
				
			}
		}
		
		return complies;
	}
	
	
	public static int getMaxAntennasAtLevel(TreeNode<RFIDDevice> tree, int level)
	{
		
		if (level < 1 || level > 2)
			return -1;
		
		Map<Integer, Map<Tuple<Integer, RFIDMux>, 
			Integer[]>> map = getMuxMap(tree);
		
		// Mux level 1 is stored under traversal level 2, so the key is level + 1. A level with no
		// muxes gives 0, and a level outside 1..2 gives -1.
		Map<Tuple<Integer, RFIDMux>, Integer[]> levelMuxes = map.get(level + 1);
		if (levelMuxes == null)
			return 0;
		
		int max = 0;
		
		for (Integer[] muxMap : levelMuxes.values())
		{
			int tmp = 0;
			for (int i = 0; i < muxMap.length; i++)
			{
				// Counts filled slots per mux and keeps the largest. Muxes with ports 1,2 and
				// 1,2,3 give 3.
				if (muxMap[i] != null && muxMap[i] > 0)
					tmp++;
			}
			if (tmp > max)
				max = tmp;
		}
		
		return max;
	}
	
	public static int getHighestAntennaAtLevel(TreeNode<RFIDDevice> tree, int level)
	{
		if (level < 1 || level > 2)
			return -1;
		
		Map<Integer, Map<Tuple<Integer, RFIDMux>, 
			Integer[]>> map = getMuxMap(tree);
		
		Map<Tuple<Integer, RFIDMux>, Integer[]> levelMuxes = map.get(level + 1);
		if (levelMuxes == null)
			return 0;
		
		int highest = 0;
		
		for (Integer[] muxMap : levelMuxes.values())
		{
			int tmp = 0;
			for (int i = 0; i < muxMap.length; i++)
			{
				// Highest 1-based port filled on any mux at this level, whether or not lower ports
				// are empty. Ports 1 and 5 give 5.
				if (muxMap[i] != null && i + 1 > highest)
					highest = i + 1;
			}
		}
		
		return highest;
	}
	
	public static void getMuxesConnected(TreeNode<RFIDDevice> antennaTree) {
	}
	
	/**
	 * Group antennas into antenna symmetric groups. If ignoreRFParams is true, this method
	 * will group antennas that are connected to the same mux level regardless of the RF
	 * parameters. If false, only antennas connected to the same mux level  and that 
	 * shared the same RF parameters gets grouped together
	 * 
	 * The method returns a List of Sets with the available symmetric antenna groups.
	 * Antenna groups are returned in no particular order
	 * 
	 * @param tree
	 * @return List<Set<Antenna>
	 */
	public static List<Set<Antenna>> getAntennasBySymmetry
			(TreeNode<RFIDDevice> tree,
					final boolean ignoreRFParams)
	{
		// antennas are grouped per tree level and per key built from their mux ports
		// (and RF parameters unless ignoreRFParams is true)
		TreeLevelCalculator branch =
				new TreeLevelCalculator(tree)
		{
			private Map<Integer ,Map<String, Set<Antenna>>> m = new HashMap<Integer, Map<String, Set<Antenna>>>();
			
			@Override
			public Object retValue() {
				// Flattens the per-level groups; the order follows HashMap iteration and is
				// unspecified.
				List<Set<Antenna>> l = new ArrayList<Set<Antenna>>();
				
				Iterator<Map<String, Set<Antenna>>> tmp = m.values().iterator();
				while (tmp.hasNext())
				{
					for (Set<Antenna> aa : tmp.next().values())
						l.add(aa);
				}
				return l;
			}
			
			@Override
			public void leaveNode(
					TraverserListenerEvent<RFIDDevice> event) {
				
				
			}
			@Override
			public void enterNode(
					TraverserListenerEvent<RFIDDevice> event) {
				
				if (event.getTreeNode().getNodeObject() instanceof Antenna)
				{
					Antenna a = (Antenna) event.getTreeNode().getNodeObject();
					// Groups are also split by tree level; equal keys at different levels stay in
					// separate sets. level is set on ENTERING_LEVEL before that level's nodes
					// arrive.
					Map<String, Set<Antenna>> muxAntennas = m.get(level);
					if (muxAntennas == null)
					{
						muxAntennas = new HashMap<String, Set<Antenna>>();
						m.put(level, muxAntennas);
					}
					
					// With ignoreRFParams the key is controller, mux port and mux port 2.
					// Otherwise RF settings and location id are included, so a key might read
					// "1.0.<power>.<sensitivity>.<readTime>.<locId>". Antennas without
					// configuration contribute "null" and -1, so they group together.
					String mapKey = null;
					if (ignoreRFParams)
						mapKey = "" + a.getControllerId() + "." + a.getMuxPort() + 
								"." + a.getMuxPort2();
					else
						mapKey = "" + a.getMuxPort() + 
						"." + a.getMuxPort2() + "." +
						getPower(a) + "." + getSensitivity(a) + 
						"." + getReadTime(a) + "." + a.getLocation().getLocID();
					
					Set<Antenna> set = muxAntennas.get(mapKey);
					if (set == null)
					{
						set = new HashSet<Antenna>();
						muxAntennas.put(mapKey, set);
					}
					
					set.add(a);
				}
			}
			
			@Override
			public void enterLevel(
					TraverserListenerEvent<RFIDDevice> event, int level) {
				
			}
			@Override
			public void leaveLevel(
					TraverserListenerEvent<RFIDDevice> event, int level) {
				
			}
		};
		
		branch.run();
		return (List<Set<Antenna>>) branch.retValue();
	}
	
	
	public static Set<Antenna> getNonSymmetricAntennas(TreeNode<RFIDDevice> tree) {
				
		return null;
	}
	
	
	//
	// -- PRIVATE METHODS --
	//
	
	private static void populateAntennaMaps(
			List<Antenna> l, List<Integer> ports, Map<Integer, List<Antenna>> mux1,
			Map<Integer, List<Antenna>> mux2)
	{
		// push all the antenn ports to an array
		// and create a map for mux 1 and another for mux2 with connected ports
		for (Antenna a : l)
		{
			ports.add(a.getReaderPort());
			
			// A port of 0 or less means the antenna is not on that mux level. A second-level
			// antenna has both ports set, so it lands in both maps.
			if (a.getMuxPort() > 0)
			{
				List<Antenna> tmp = mux1.get(a.getMuxPort());
				if (tmp == null)
				{
					tmp = new ArrayList<Antenna>();
					mux1.put(a.getMuxPort(), tmp);
				}
				tmp.add(a);
			}
			
			if (a.getMuxPort2() > 0)
			{
				List<Antenna> tmp = mux2.get(a.getMuxPort2());
				if (tmp == null)
				{
					tmp = new ArrayList<Antenna>();
					mux2.put(a.getMuxPort2(), tmp);
				}
				tmp.add(a);
			}
		}
	}
	
	/**
	 * Helper method to fetch Power for a given antenna.
	 * 
	 * @param an
	 * @return
	 */
	public static BigDecimal getPower(Antenna an)
	{
		// always return the configured power at the moment. 
		// If no configuration is present then null will be returned
		return (an.getConf() == null ? null : an.getConf().getPower());
	}
	
	/**
	 * Helper method to fetch Sensitivity for a given antenna.
	 * 
	 * @param an
	 * @return
	 */
	public static BigDecimal getSensitivity(Antenna an)
	{
		// always return the configured sensitivity at the moment. 
		// If no configuration is present then null will be returned
		return (an.getConf() == null ? null : an.getConf().getSensitivity());
	}
	
	/**
	 * Helper method to fetch the read time for a given antenna.
	 * 
	 * @param an
	 * @return
	 */
	public static int getReadTime(Antenna an)
	{
		// always return the configured read time at the moment. 
		// If no configuration is present then -1 will be returned
		return (an.getConf() == null ? -1 : an.getConf().getReadTime());
	}
	
	/**
	 * An abstract class that implements run and the constructor, and dispatches
	 * TreeTraverser branch events to the abstract handlers
	 * 
	 */
	private static abstract class TreeBranchCalculator implements TraverserListener<RFIDDevice>
	{
		private TreeNode<RFIDDevice> tree;
		
		private TreeTraverser<RFIDDevice> traverser;
		
		private Map<String, Object> ctx = new HashMap<String, Object>();
	
		public TreeBranchCalculator(TreeNode<RFIDDevice> tree)
		{
			this.tree = tree;
			
			traverser = new TreeTraverserImpl<RFIDDevice>(tree);
			// Traversal option passed to the traverser through the context map.
			ctx.put("ROOT_NODE_FIRST", true);
			traverser.addTraverserListener(this);
		}
		
		public void run()
		{
			traverser.traverse(TraverserType.BRANCH_TRAVERSER, ctx);
		}
		
		/**
		 * Called when an event is received, on this method the type of the event is
		 * checked, and if matches an internal method is called. 
		 */
		@Override
		public void onTraverseEvent(TraverserListenerEvent<RFIDDevice> event)
		{
			if (TraverserListenerEvent.TraverserListenerEventType.ENTERING_SUB_BRANCH
					.equals(event.getEventType()))
			{
				enterBranch(event);
			}
			else if (TraverserListenerEvent.TraverserListenerEventType.LEAVING_SUB_BRANCH.equals(
					event.getEventType()))
			{
				leaveBranch(event);
			}
			else if (TraverserListenerEvent.TraverserListenerEventType.ENTERING_NODE.equals(
					event.getEventType()))
			{
				enterNode(event);
			}
			else if (TraverserListenerEvent.TraverserListenerEventType.LEAVING_NODE.equals(
					event.getEventType()))
			{
				leaveNode(event);
			}
		}
		
		public abstract void enterBranch(TraverserListenerEvent<RFIDDevice> event);
		
		public abstract void enterNode(TraverserListenerEvent<RFIDDevice> event);
		
		public abstract void leaveNode(TraverserListenerEvent<RFIDDevice> event);
	
		public abstract void leaveBranch(TraverserListenerEvent<RFIDDevice> event);
			
		public abstract Object retValue();
	}
	
	/**
	 * An abstract class that implements run and the constructor, and dispatches
	 * TreeTraverser level events to the abstract handlers
	 * 
	 */
	private static abstract class TreeLevelCalculator implements TraverserListener<RFIDDevice>
	{
		private TreeNode<RFIDDevice> tree;
		
		private TreeTraverser<RFIDDevice> traverser;
		
		private Map<String, Object> ctx = new HashMap<String, Object>();
	
		// actual local level of the tree traversement
		protected int level;
		
		public TreeLevelCalculator(TreeNode<RFIDDevice> tree)
		{
			this.tree = tree;
			
			traverser = new TreeTraverserImpl<RFIDDevice>(tree);
			// Levels are visited in ascending order, so level is updated before the nodes of each
			// level are reported.
			ctx.put("LEVEL_ORDER", LevelOrder.ASC);
			traverser.addTraverserListener(this);
		}
		
		public void run()
		{
			traverser.traverse(TraverserType.LEVEL_TRAVERSER, ctx);
		}
		
		/**
		 * Called when an event is received, on this method the type of the event is
		 * checked, and if matches an internal method is called. 
		 */
		@Override
		public void onTraverseEvent(TraverserListenerEvent<RFIDDevice> event)
		{
			if (TraverserListenerEvent.TraverserListenerEventType.ENTERING_LEVEL
					.equals(event.getEventType()))
			{
				// Stored before the handler runs, so enterNode in subclasses sees the level of the
				// node being visited.
				level = event.getNewLevel();
				enterLevel(event, event.getNewLevel());
			}
			else if (TraverserListenerEvent.TraverserListenerEventType.LEAVING_LEVEL.equals(
					event.getEventType()))
			{
				leaveLevel(event, event.getNewLevel());
			}
			else if (TraverserListenerEvent.TraverserListenerEventType.ENTERING_NODE.equals(
					event.getEventType()))
			{
				enterNode(event);
			}
			else if (TraverserListenerEvent.TraverserListenerEventType.LEAVING_NODE.equals(
					event.getEventType()))
			{
				leaveNode(event);
			}
		}
		
		public abstract void enterLevel(TraverserListenerEvent<RFIDDevice> event, int level);
		
		public abstract void enterNode(TraverserListenerEvent<RFIDDevice> event);
		
		public abstract void leaveNode(TraverserListenerEvent<RFIDDevice> event);
	
		public abstract void leaveLevel(TraverserListenerEvent<RFIDDevice> event, int level);
			
		public abstract Object retValue();
	}
}
