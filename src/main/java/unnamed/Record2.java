package unnamed;

/**
 * A node of the address-search tree sent by the server: its level (root, locality, street,
 * area, house number, corner), id and text. StateReader fills the fields in wire order; the tree
 * links the nodes by the child indices.
 *
 * Which of the three ints is the parent index, the label slot and the kind is inferred from the
 * readers.
 */
public class Record2 {
	private short type;
	private long id;
	private String text;
	private int parentIndex;
	private boolean last;
	private int labelIndex;
	private int kindCode;
	private int[] childIndices = new int[0];

	private Record2 parent;
	private Record2[] children = new Record2[0];

	public Record2() {
	}

	static void storeShort(Record2 node, short type) {
		node.type = type;
	}

	static void storeLong(Record2 node, long id) {
		node.id = id;
	}

	static void storeText(Record2 node, String text) {
		node.text = text;
	}

	static void storeInt(Record2 node, int parentIndex) {
		node.parentIndex = parentIndex;
	}

	static void storeFlag(Record2 node, boolean last) {
		node.last = last;
	}

	static void storeSecondInt(Record2 node, int labelIndex) {
		node.labelIndex = labelIndex;
	}

	static void storeThirdInt(Record2 node, int kindCode) {
		node.kindCode = kindCode;
	}

	static void storeValues(Record2 node, int[] childIndices) {
		node.childIndices = childIndices != null ? childIndices : new int[0];
	}

	/**
	 * Links the nodes of one tree by their child indices into the same array.
	 */
	static void linkAll(Record2[] nodes) {
		for (int i = 0; i < nodes.length; i++) {
			final Record2 node = nodes[i];
			final int[] indices = node.childIndices;
			node.children = new Record2[indices.length];
			for (int j = 0; j < indices.length; j++) {
				final Record2 child = nodes[indices[j]];
				child.parent = node;
				node.children[j] = child;
			}
		}
	}

	/**
	 * 0 root, 1 locality, 11 and 12 street, 13 area, 14 house number, 15 corner.
	 */
	public short getType() {
		return type;
	}

	public long getLongValue() {
		return id;
	}

	public String getStringValue() {
		return text;
	}

	public String getLabel() {
		return text;
	}

	public boolean hasIndex() {
		return labelIndex >= 0;
	}

	public short getIndex() {
		return (short) labelIndex;
	}

	/**
	 * No narrower choice can be asked from the server below this node.
	 */
	public boolean isLast() {
		return last;
	}

	/**
	 * The qualifier that tells nodes with the same label apart. The server sends it as a code;
	 * its text table is not known, so the code itself is shown.
	 */
	public String getKind() {
		return String.valueOf(kindCode);
	}

	public Record2 getParent() {
		return parent;
	}

	/**
	 * The next node up the chain to the root.
	 */
	public Record2 next() {
		return parent;
	}

	public int childCount() {
		return children.length;
	}

	public Record2 getChild(int i) {
		return children[i];
	}

	public Record2[] getChildren() {
		return children;
	}

	public boolean isLeaf() {
		return children.length == 0;
	}

	/**
	 * Writes this node and its ancestors into the entry, the inverse of PageRecord(RouteEntry).
	 */
	public void apply(RouteEntry owner) {
		for (Record2 node = this; node != null; node = node.parent) {
			switch (node.type) {
			case 11:
			case 12:
				owner.setSubtitle(node.text);
				owner.setWeight((int) node.id);
				break;
			case 13:
				owner.setDescription(node.text);
				owner.setRating((int) node.id);
				break;
			case 14:
				owner.setNumber(node.text);
				break;
			case 15:
				owner.setCode(node.text);
				break;
			default:
				if (node.hasIndex() && node.labelIndex == 0) {
					owner.setTitle(node.text);
					owner.setSequence((int) node.id);
				}
				break;
			}
		}
		owner.setInitialized(true);
	}

	public String toString() {
		return text;
	}
}
