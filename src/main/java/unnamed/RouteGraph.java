package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Result of an address search: a status, a server message and a tree of candidate places
 * (localities, streets, house numbers...). Node 0 is the root.
 * <p>
 * Wire layout: short status, UTF message, boolean routable, int node count, then the nodes in
 * StateReader order.
 */
public class RouteGraph {
	private final short status;
	private final String message;
	private final boolean routable;
	private final Record2[] nodes;

	private RouteGraph(short status, String message, boolean routable, Record2[] nodes) {
		this.status = status;
		this.message = message;
		this.routable = routable;
		this.nodes = nodes;
	}

	public static RouteGraph read(DataInputStream in) throws IOException {
		short status = in.readShort();
		String message = in.readUTF();
		boolean routable = in.readBoolean();
		int count = in.readInt();
		if (count < 0) {
			throw new IOException();
		}
		Record2[] nodes = new Record2[count];
		for (int i = 0; i < count; i++) {
			nodes[i] = new Record2();
			new StateReader(nodes[i]).readFrom(in);
		}
		try {
			Record2.linkAll(nodes);
		} catch (ArrayIndexOutOfBoundsException e) {
			// a child index outside the node list
			throw new IOException();
		}
		return new RouteGraph(status, message, routable, nodes);
	}

	/**
	 * The search status: negative values are errors, 0 a single match, 1 to 4 a choice to make.
	 */
	public short getVersion() {
		return status;
	}

	public String getName() {
		return message;
	}

	public boolean isRoutable() {
		return routable;
	}

	public Record2 getRoot() {
		return nodes.length > 0 ? nodes[0] : null;
	}

	/**
	 * The nodes without children, in tree order.
	 */
	public Record2[] leafNodes() {
		Vector leaves = new Vector();
		Record2 root = getRoot();
		if (root != null) {
			collectLeaves(root, leaves);
		}
		Record2[] result = new Record2[leaves.size()];
		leaves.copyInto(result);
		return result;
	}

	private static void collectLeaves(Record2 node, Vector acc) {
		if (node.isLeaf()) {
			acc.addElement(node);
			return;
		}
		for (int i = 0; i < node.childCount(); i++) {
			collectLeaves(node.getChild(i), acc);
		}
	}

	/**
	 * Finds the node of this tree reached from the root by the same chain of (type, id) as the
	 * given node of an earlier tree; null when there is none.
	 */
	public Record2 findPath(Record2 old) {
		Vector chain = new Vector();
		for (Record2 n = old; n != null; n = n.getParent()) {
			chain.insertElementAt(n, 0);
		}
		Record2 current = getRoot();
		if (current == null || chain.isEmpty() || !sameNode(current, (Record2) chain.elementAt(0))) {
			return null;
		}
		for (int k = 1; k < chain.size(); k++) {
			Record2 wanted = (Record2) chain.elementAt(k);
			Record2 next = null;
			for (int i = 0; i < current.childCount(); i++) {
				if (sameNode(current.getChild(i), wanted)) {
					next = current.getChild(i);
					break;
				}
			}
			if (next == null) {
				return null;
			}
			current = next;
		}
		return current;
	}

	private static boolean sameNode(Record2 a, Record2 b) {
		return a.getType() == b.getType() && a.getLongValue() == b.getLongValue();
	}
}
