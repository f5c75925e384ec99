/*
 * Loads and caches one VersionDependenceManagement per tree name. getManagementForTree runs load
 * once per name through computeIfAbsent; load parses the classpath XML into a TreeNodeImpl whose
 * root holds null, and addChildren recurses over the nested node maps. A missing or unreadable
 * resource is logged and yields a root-only tree, which is cached as well. Lookup by id walks the
 * tree depth-first in find, hashing each node's class name with its version's unique id and
 * comparing the hash with the id.
 */
package com.welmevio.framework.spec.dependence;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.welmevio.util.DependenceUtil;
import com.welmevio.util.tree.TreeNode;
import com.welmevio.util.tree.TreeNodeImpl;

import net.ihg.util.GenericVersion;
import net.ihg.util.MD5Util;
import net.ihg.util.SoftwareVersion;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;
import net.ihg.util.xmap.XMapManager;

/**
 * The dependence trees by name, read from the classpath resource META-INF/dependences/NAME.xml:
 * nested node{class, version, revision, node...} elements under the root. A node's id is the MD5
 * of its class name and the unique id of its version, as components compute it.
 */
public class DependenceManager {

	private static final ClassLog log = ClassLogFactory.getLog("[DEPENDENCES]");
	private static final DependenceManager global = new DependenceManager();

	private final Map<String, VersionDependenceManagement> trees = new ConcurrentHashMap<String, VersionDependenceManagement>();

	public static DependenceManager getGlobal() {
		return global;
	}

	public VersionDependenceManagement getManagementForTree(String name) {
		// Concurrent callers for the same name wait for one load; since load never throws, even a
		// failed load is cached and not retried.
		return trees.computeIfAbsent(name, this::load);
	}

	private VersionDependenceManagement load(String name) {
		final TreeNodeImpl<VersionDependenceManagement.DependenceNode> root = new TreeNodeImpl<VersionDependenceManagement.DependenceNode>(null);
		String res = "META-INF/dependences/" + name + ".xml";
		try (InputStream is = DependenceManager.class.getClassLoader().getResourceAsStream(res)) {
			if (is == null) {
				log.warn("No dependence tree " + res);
			} else {
				addChildren(root, XMapManager.getDefaultParser().loadFromInputStream(is, true));
			}
		} catch (IOException | net.ihg.util.xmap.XMapParseException | RuntimeException e) {
			log.error("Unable to read " + res + ": " + e.getMessage(), e);
		}
		return new VersionDependenceManagement() {
			public TreeNode<DependenceNode> getDependenceTree() {
				return root;
			}

			public TreeNode<DependenceNode> getDependenceTreeForId(String id) {
				return find(root, id);
			}
		};
	}

	private static void addChildren(TreeNodeImpl<VersionDependenceManagement.DependenceNode> parent, Map m) {
		if (m.get("node") == null) {
			return;
		}
		// A value that is not a List is wrapped in a one-element list, so one node element and
		// several take the same path.
		for (Object o : asList(m.get("node"))) {
			// Entries that are not maps are skipped.
			if (!(o instanceof Map)) {
				continue;
			}
			Map nm = (Map) o;
			// String.valueOf turns a missing class or version into the text "null" rather than
			// failing.
			final String cls = String.valueOf(nm.get("class")).trim();
			final GenericVersion version = new SoftwareVersion(String.valueOf(nm.get("version")).trim(),
					nm.get("revision") != null ? nm.get("revision").toString().trim() : null);
			TreeNodeImpl<VersionDependenceManagement.DependenceNode> n = new TreeNodeImpl<VersionDependenceManagement.DependenceNode>(parent);
			n.setNodeObject(new VersionDependenceManagement.DependenceNode() {
				public String getClassName() {
					return cls;
				}

				public GenericVersion getVersion() {
					return version;
				}

				public String toString() {
					return cls + " " + version;
				}
			});
			parent.addChild(n);
			// Recursion depth follows the nesting depth of node elements.
			addChildren(n, nm);
		}
	}

	private static List asList(Object o) {
		return o instanceof List ? (List) o : java.util.Collections.singletonList(o);
	}

	private static TreeNode<VersionDependenceManagement.DependenceNode> find(TreeNode<VersionDependenceManagement.DependenceNode> node, String id) {
		VersionDependenceManagement.DependenceNode dn = node.getNodeObject();
		// The root's null object is skipped; the first match in pre-order (parent before children,
		// children in order) wins, so a component listed twice resolves to its earlier occurrence.
		if (dn != null && MD5Util.getMD5FromString(dn.getClassName() + DependenceUtil.getUniqueId(dn.getVersion())).equals(id)) {
			return node;
		}
		for (TreeNode<VersionDependenceManagement.DependenceNode> c : node.getChilds()) {
			TreeNode<VersionDependenceManagement.DependenceNode> r = find(c, id);
			if (r != null) {
				return r;
			}
		}
		return null;
	}
}
