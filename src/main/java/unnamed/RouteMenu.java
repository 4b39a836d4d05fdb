/*
 * Resolves the location of a RouteEntry through a server search and menus. navigate runs the
 * current ServerRequest as a background task and reads the result graph's status. It then reports
 * an error and asks for a location again, applies the one direct hit, or walks the result tree.
 * processState and showChoices move currentNode through that tree by node type. advance and
 * advanceAndFlag build a narrower request that navigate's loop runs next. finish writes the chosen
 * node into the owner and sets finished, which ends the loop.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;

public class RouteMenu {
	private final RouteEntry owner;
	
	/**
	 * Position in the current result tree; null sends navigate back to the location prompt.
	 */
	private Record2 currentNode = null;
	private RouteGraph currentItem;
	private ServerRequest cursor;
	
	private boolean finished;
	/**
	 * Set by advanceAndFlag for a type-1 node and cleared by advance and on restart; while set, an
	 * empty last type-11 node is searched further instead of being confirmed.
	 */
	private boolean skipEmpty;

	public RouteMenu(RouteEntry item) {
		owner = item;
	}

	/**
	 * Returns true once finish has run, or once a status-0 hit has been confirmed. Returns false
	 * when the background task fails or the user cancels a location prompt (form[1]).
	 */
	public boolean navigate(String menuTitle) {
		cursor = new ServerRequest(owner);

		while (true) {
			boolean restartSearch = false;

			if (cursor != null) {
				if (BackgroundTask.runTaskByIdSimple(615, cursor) == false)
					return false;

				currentItem = cursor.getResult();
				short statusCode = currentItem.getVersion();

				// Statuses -13, -12, -11 and -1 are errors; keyToMessage maps them to message ids
				// 59, 534, 46 and 61.
				if (statusCode == -13
						|| statusCode == -12
						|| statusCode == -11
						|| statusCode == -1) {
					showErrorId(keyToMessage(statusCode));

					boolean[] form = LocationPrompt.askLocation(menuTitle, owner);

					if (form[1])
						return false;

					restartSearch = true;
				} else if (statusCode == 0) {
					// Status 0 means a single hit, so its first leaf is offered for confirmation
					// directly.
					return applyNode(currentItem.leafNodes()[0]);
				} else if (statusCode == 1
						|| statusCode == 2
						|| statusCode == 3
						|| statusCode == 4) {
					// When the same request is run again, findPath relocates the previous position
					// in the new result; the root is used when the position cannot be found.
					Record2 oldNode = currentNode;
					if (oldNode != null)
						currentNode = currentItem.findPath(oldNode);

					if (currentNode == null)
						currentNode = currentItem.getRoot();

					processState(hasName(owner));
				} else {
					// Any other status shows the graph's name as an error and drops the position,
					// which leads to the location prompt below.
					showError(currentItem.getName());
					currentNode = null;
				}
			} else {
				processState(hasName(owner));
			}

			if (finished)
				return true;

			// Reached when processState climbed past the root or the user chose reset.
			if (currentNode == null && restartSearch == false) {
				boolean[] location = LocationPrompt.askLocation(menuTitle, owner);
				if (location[1])
					return false;

				currentNode = null;
				skipEmpty = false;
				cursor = new ServerRequest(owner);
				continue;
			}

			// The error branch already asked for a location, so the search restarts without a
			// second prompt.
			if (restartSearch) {
				currentNode = null;
				skipEmpty = false;
				cursor = new ServerRequest(owner);
				continue;
			}
		}
	}

	/**
	 * Each pass handles currentNode by type and then shows its children. The cases fall through on
	 * purpose: a type-1 node with children falls into the type-11 test and then into case 0, so
	 * non-empty nodes of types 1, 11 and 0 all reach showChoices. The method returns after a new
	 * request is queued, after finish, or after moveToNextItem climbs past the root.
	 */
	private void processState(boolean named) {
		while (true) {
			switch (currentNode.getType()) {
			case 1:
				if (currentNode.childCount() == 0) {
					if (currentNode.isLast() == true) {
						showErrorId(46);
						if (moveToNextItem())
							return;
					} else {
						advance();
						return;
					}
					break;
				}
			// An empty type-11 node finishes at once for an owner with no description. A named
			// owner has it searched further if it is not last or skipEmpty is set; otherwise the
			// user is asked to confirm with message 614.
			case 11:
				if (currentNode.childCount() == 0) {
					if (named == false)
						finish();
					else if (currentNode.isLast() == false || skipEmpty == true)
						advance();
					else {
						if (showConfirm(614)) {
							finish();
							return;
						}

						if (moveToNextItem())
							return;
						break;
					}
					return;
				}
			case 0:
				break;
			case 12:
				// A type-12 node is treated as final: an unnamed owner finishes, and a named one
				// is asked to confirm with message 613.
				if (named == false)
					finish();
				else {
					if (showConfirm(613)) {
						finish();
						return;
					}

					if (moveToNextItem())
						return;
					break;
				}
				return;
			// An empty last type-13 node is offered through applyNode, and an empty one that is
			// not last is searched further.
			case 13:
				if (currentNode.childCount() == 0) {
					if (currentNode.isLast() == true) {
						if (applyNode(currentNode)) {
							finish();
							return;
						}

						if (moveToNextItem())
							return;
						break;
					}

					advance();
					return;
				}
				break;
			// Types 14 and 15 are always offered for confirmation directly.
			case 15:
			case 14:
				if (applyNode(currentNode)) {
					finish();
					return;
				}

				if (moveToNextItem())
					return;
				break;
			// Unknown types climb to their parent before the children are shown.
			default:
				currentNode = currentNode.getParent();
			}

			// When showChoices returns false, currentNode has moved to a picked child and the loop
			// handles that child.
			if (showChoices(named) == true)
				return;
		}
	}

	/**
	 * processState calls finish when this returns true; the text joins string title, string 589
	 * and the current node's detail.
	 */
	private boolean showConfirm(int title) {
		return MessageDialog.askNo("",
				new StringBuffer().append(StringTable.getString(title))
						.append(' ').append(StringTable.getString(589))
						.append("\n\n").append(describeDetail(currentNode))
						.toString());
	}

	/**
	 * Returns true when control must go back to navigate (new request, finish, reset or back past
	 * the root). Returns false after descending into a child.
	 */
	private boolean showChoices(boolean confirm) {
		Record2[] options = childrenOf(currentNode);

		boolean allNamed;

		if (currentNode.getType() == 1)
			allNamed = true;
		else
			allNamed = false;

		boolean buildingOrDoor;

		if (currentNode.getType() == 11
				|| currentNode.getType() == 13)
			buildingOrDoor = true;
		else
			buildingOrDoor = false;

		// A single option with no chooser needed is entered without showing a menu.
		boolean more = needsChooser(options);

		if (options.length == 1 && more == false) {
			currentNode = options[0];
			return false;
		}

		// When a chooser is needed, two extra entries are added at the end: a proceed entry built
		// from string 235 and a reset entry built from string 616.
		LabeledValue[] items = new LabeledValue[options.length
				+ (more ? 2 : 0)];

		String[] uniqueNames = null;

		// Only type-1 menus list leaves from different branches, so only they need duplicate
		// labels told apart.
		if (allNamed != false)
			uniqueNames = labelItems(options);
		else
			uniqueNames = null;

		for (int i = 0; i < options.length; i++) {
			String index;

			if (allNamed == false)
				if (buildingOrDoor == false)
					index = options[i].getLabel();
				else
					index = labelWithSuffix(options[i]);
			else if (uniqueNames[i] == null)
				index = options[i].toString();
			else
				index = uniqueNames[i].toString();

			// " >" marks options that lead to a further choice.
			if (childrenOf(options[i]).length > 1)
				index = new StringBuffer().append(index).append(" >")
						.toString();

			items[i] = new LabeledValue(index, options[i]);
		}

		LabeledValue ok = null;
		LabeledValue reset = null;

		if (more) {
			ok = new LabeledValue(new StringBuffer().append("[")
					.append(StringTable.getString(235)).append("]").toString());
			items[items.length - 2] = ok;
			reset = new LabeledValue(new StringBuffer().append("[")
					.append(StringTable.getString(616)).append("]").toString());
			items[items.length - 1] = reset;
		}

		Vector actions = new Vector();
		Command info = new Command(StringTable.getString(591), 8, 1);
		Command pick = new Command(StringTable.getString(593), 8, 1);
		Command proceed = new Command(StringTable.getString(235), 8, 1);

		// The info command exists only on type-1 menus. The pick command is added only there too,
		// and only when processState passed a named owner.
		if (currentNode.getType() == 1)
			actions.addElement(info);

		if (allNamed != false && confirm == true)
			actions.addElement(pick);

		if (more)
			actions.addElement(proceed);

		Command[] commandList = null;

		if (actions.isEmpty() == false) {
			commandList = new Command[actions.size()];
			actions.copyInto(commandList);
		}

		Callback menu = AppController.getInstance()
				.getScreenManager().showWithMenu(
						pathText(currentNode, true),
						items, commandList);

		MenuEntry result;

		// Info shows the detail of the selected value and then reads the menu again; any other
		// result leaves the loop.
		while (true) {
			result = menu.getSnapshot();
			// A null target is treated as going back.
			if (result.target == null)
				return moveToNextItem();

			if (result.command != info)
				break;

			Record2 value = (Record2) result.target.getValue();
			String needsUnit;

			if (buildingOrDoor == false)
				needsUnit = describeDetail(value);
			else
				needsUnit = labelWithSuffix(value);

			MessageDialog.showMessage(needsUnit);
		}

		// The proceed entry and the proceed command both send a wider request with paging; reset
		// clears the position so navigate prompts for a location.
		if (result.target == ok) {
			advanceAndFlag();
			return true;
		}

		if (result.target == reset) {
			currentNode = null;
			return true;
		}

		if (result.command == pick) {
			currentNode = (Record2) result.target.getValue();
			finish();
			return true;
		}

		if (result.command == proceed) {
			advanceAndFlag();
			return true;
		}

		currentNode = (Record2) result.target.getValue();
		return false;
	}

	/**
	 * The confirmation hint is added only for leaf nodes when the owner has a description: 614 for
	 * type 11, otherwise 613. The node is written to the owner and saved only when askNo returns
	 * true.
	 */
	private boolean applyNode(Record2 node) {
		String description = "";

		if (node.isLeaf() == true && hasName(owner))
			if (node.getType() == 11)
				description = StringTable.getString(614);
			else
				description = StringTable.getString(613);

		boolean clicked = MessageDialog.askNo(StringTable.getString(53),
				new StringBuffer().append(describe(node)).append('\n').append(
						description).toString());

		if (clicked == true) {
			node.apply(owner);
			LocationPrompt.saveUserLocation(owner);
		}

		return clicked;
	}

	/**
	 * Returns -1 for any other key, but navigate calls this only with the four error statuses.
	 */
	private int keyToMessage(short key) {
		if (key == -1)
			return 61;

		if (key == -11)
			return 46;

		if (key == -12)
			return 534;

		if (key == -13)
			return 59;

		return -1;
	}

	/**
	 * Narrows the previous request by currentNode and the owner's description, and replaces cursor
	 * so navigate runs the new request next.
	 */
	private void advance() {
		PageRecord oldRequest = cursor.getRequest();
		oldRequest.apply(currentNode);
		oldRequest.setArea(owner.getDescription());
		cursor = new ServerRequest(oldRequest);
		skipEmpty = false;
	}

	/**
	 * Like advance, but also enables paging; for a type-1 node it clears the area and sets
	 * skipEmpty instead of passing the description.
	 */
	private void advanceAndFlag() {
		PageRecord request = cursor.getRequest();
		request.apply(currentNode);

		if (currentNode.getType() == 1) {
			request.setArea("");
			skipEmpty = true;
		}

		request.setPagingEnabled(true);
		cursor = new ServerRequest(request);
	}

	/**
	 * The name is read before clearName and written back afterwards, so the entry keeps its name
	 * when currentNode is applied.
	 */
	private void finish() {
		String oldName = owner.getName();
		owner.clearName();
		owner.setName(oldName);
		currentNode.apply(owner);
		LocationPrompt.saveUserLocation(owner);
		finished = true;
	}

	/**
	 * Builds the text by recursing up through parents until a type-1 node begins it, so a type-1
	 * ancestor is required. Types not listed add nothing of their own.
	 */
	private static String describe(Record2 node) {
		switch (node.getType()) {
		case 1:
			return new StringBuffer().append(StringTable.getString(63)).append(
					node.getLabel()).toString();
		case 11:
		case 12:
			return new StringBuffer(describe(node.getParent())).append("\n")
					.append(StringTable.getString(47)).append(
							describeDetail(node)).toString();
		case 13:
			return new StringBuffer(describe(node.getParent())).append("\n")
					.append(StringTable.getString(536)).append(node.getLabel())
					.toString();
		// A type-14 label of "0" is shown as empty.
		case 14:
			return new StringBuffer(describe(node.getParent())).append(" ")
					.append(node.getLabel().equals("0") ? "" : node.getLabel())
					.toString();
		case 15:
			return new StringBuffer(describe(node.getParent())).append(
					"/").append(node.getLabel()).toString();
		}

		return describe(node.getParent());
	}

	/**
	 * Labels that occur once are used as they are. Each group of equal labels goes to fillLabels
	 * when its first member is reached, and the null check then skips the later members. For
	 * example, with labels A, B, A, index 0 labels both A entries and index 2 is skipped. Entries
	 * still null afterwards are shown with toString by showChoices.
	 */
	private static String[] labelItems(Record2[] items) {
		String[] labels = new String[items.length];

		for (int i = 0; i < items.length; i++)
			if (labels[i] == null) {
				String name = items[i].getLabel();
				Vector indices = new Vector();

				for (int j = i + 1; j < items.length; j++) {
					if (items[j].getLabel().equals(name)) {
						indices.addElement(new Integer(j));
					}
				}

				if (indices.isEmpty() == false)
					fillLabels(items, labels, i, name, indices);
				else
					labels[i] = name.toString();
			}

		return labels;
	}

	/**
	 * Walks every duplicate up one level per pass, all in step. When two of them have the same
	 * parent at that level, each gets the name, then ", " with the kind and label of each ancestor
	 * from just below the type-1 node down to that parent, then its own kind and label at that
	 * level. The loop ends in a pass where every slot was already labelled, or when the first
	 * entry reaches a type-1 node.
	 */
	private static void fillLabels(Record2[] nodes, String[] labels,
			int base, String name, Vector others) {
		others.addElement(new Integer(base));
		int count = others.size();
		Record2[] current = new Record2[count];
		int[] slots = new int[count];
		int idx = 0;

		for (Enumeration e = others.elements(); e.hasMoreElements();) {
			int next = ((Integer) e.nextElement()).intValue();
			current[idx] = nodes[next];
			slots[idx] = next;
			idx++;
		}

		boolean atFront = false;
		Record2[] upper = new Record2[current.length];

		while (atFront == false) {
			atFront = true;
			if (current[0].getType() == 1)
				break;

			for (int i = 0; i < current.length; i++)
				upper[i] = current[i].getParent();

			for (int i = 0; i < current.length; i++) {
				Record2 child = current[i];
				Record2 parent = upper[i];
				int slotIdx = slots[i];

				if (labels[slotIdx] == null) {
					atFront = false;
					boolean done = false;
					StringBuffer prefix = new StringBuffer(name);

					for (int j = 0; j < current.length; j++) {
						if (j != i) {
							Record2 peer = current[j];

							if (parent == upper[j]) {
								if (done == false) {
									done = true;
									Vector chain = new Vector();

									for (Record2 cursor = parent; cursor
											.getType() != 1; cursor = cursor
											.getParent())
										chain.insertElementAt(cursor, 0);

									prefix.append(',');

									for (Enumeration e = chain.elements(); e
											.hasMoreElements();) {
										Record2 step = (Record2) e
												.nextElement();
										prefix.append(' ').append(
												step.getKind()).append(' ')
												.append(step.getLabel());
									}

									if (labels[slots[j]] == null)
										labels[slots[j]] = new StringBuffer(
												prefix.toString()).append(' ')
												.append(peer.getKind()).append(
														' ')
												.append(peer.getLabel())
												.toString();

									labels[slotIdx] = new StringBuffer(prefix
											.toString()).append(' ').append(
											child.getKind()).append(' ')
											.append(child.getLabel())
											.toString();
								} else if (labels[slots[j]] == null)
									labels[slots[j]] = new StringBuffer(prefix
											.toString()).append(" ").append(
											peer.getKind()).append(" ").append(
											peer.getLabel()).toString();
							}
						}
					}
				}
			}

			// The parents become the entries compared in the next pass.
			System.arraycopy(upper, 0, current, 0, upper.length);
		}
	}

	/**
	 * At a type-1 node a chooser is needed when the result is not routable; at any other node it
	 * is needed when the node is not last.
	 */
	private boolean needsChooser(Record2[] options) {
		if (currentNode.getType() == 1)
			return currentItem.isRoutable() == false;

		return currentNode.isLast() == false;
	}

	/**
	 * A type-1 node offers all leaves beneath it, flattened, rather than its direct children.
	 */
	private static Record2[] childrenOf(Record2 node) {
		boolean streetLevel;

		if (node.getType() == 1)
			streetLevel = true;
		else
			streetLevel = false;

		if (streetLevel != false)
			return collectLeaves(node);

		return node.getChildren();
	}

	/**
	 * Returns true when it climbs past the root, leaving currentNode null. Otherwise it stops at
	 * the nearest ancestor that has type 1 or lower, or 11 or higher, and offers a real choice: a
	 * child count other than one, or a chooser needed. Types 2 to 10 are always passed over.
	 */
	private boolean moveToNextItem() {
		while (true) {
			currentNode = currentNode.getParent();

			if (currentNode == null)
				return true;

			// Skip intermediate levels and nodes that offer no real choice
			if ((currentNode.getType() <= 1 || currentNode
					.getType() >= 11)
					&& (childrenOf(currentNode).length != 1 || needsChooser(childrenOf(currentNode))))
				break;
		}

		return false;
	}

	/**
	 * Types 11 and 12 give their label followed by ", kind label" for each ancestor between them
	 * and the type-1 node, top-down. Unlisted types give an empty string.
	 */
	private static String describeDetail(Record2 node) {
		StringBuffer detail = new StringBuffer();

		switch (node.getType()) {
		case 1:
		case 13:
		case 15:
			detail.append(node.getLabel());
			break;

		case 11:
		case 12:
			Vector chain = new Vector();
			detail.append(node.getLabel());

			Record2 cursor = node.getParent();
			while (cursor.getType() != 1) {
				chain.insertElementAt(cursor, 0);
				cursor = cursor.getParent();
			}

			for (Enumeration e = chain.elements(); e.hasMoreElements();) {
				Record2 step = (Record2) e.nextElement();
				detail.append(", ").append(step.getKind()).append(' ').append(
						step.getLabel());
			}
		}

		return detail.toString();
	}

	/**
	 * Only a node with exactly one child gets a suffix. A type-15 child is joined with "/", and
	 * any other child label is added after a space unless it is "0" or blank. For example, "12"
	 * with child "B" gives "12 B", and with child "0" gives "12".
	 */
	private static String labelWithSuffix(Record2 node) {
		if (node.childCount() != 0 && node.childCount() <= 1) {
			Record2 child = node.getChild(0);

			if (child.getType() == 15)
				return new StringBuffer().append(node.getLabel()).append("/")
						.append(child.getLabel()).toString();

			String suffix = child.getLabel();

			if ("0".equals(suffix) || "".equals(suffix.trim()))
				suffix = "";
			else
				suffix = new StringBuffer().append(" ").append(suffix)
						.toString();

			return new StringBuffer().append(node.getLabel()).append(suffix)
					.toString();
		}

		return node.getLabel();
	}

	/**
	 * Builds the menu title path; append adds a hint for the current level only, because parents
	 * are rendered with append false. Type 13 shows a fixed string with no path, and unlisted
	 * types defer to their parent.
	 */
	private static String pathText(Record2 node, boolean append) {
		switch (node.getType()) {
		case 0:
			return StringTable.getString(61);
		case 1:
			return new StringBuffer().append(node.getLabel()).append(
					append == false ? "" : new StringBuffer().append(">")
							.append(StringTable.getString(46)).toString())
					.toString();
		case 11:
		case 12:
			return new StringBuffer().append(pathText(node.getParent(), false))
					.append(">").append(node.getLabel()).append(
							append == false ? "" : new StringBuffer().append(
									">").append(StringTable.getString(534))
									.toString()).toString();
		case 13:
			return StringTable.getString(588);
		case 15:
			return new StringBuffer().append(pathText(node.getParent(), false))
					.append(">").append(node.getLabel()).append(
							append == false ? "" : new StringBuffer("/")
									.append(StringTable.getString(59))
									.toString()).toString();
		}

		return pathText(node.getParent(), append);
	}

	private static Record2[] collectLeaves(Record2 node) {
		Vector path = new Vector();
		collectLeavesInto(node, path);
		Record2[] leaves = new Record2[path.size()];
		path.copyInto(leaves);
		return leaves;
	}

	/**
	 * Depth-first traversal, so leaves keep the child order.
	 */
	private static void collectLeavesInto(Record2 node, Vector acc) {
		if (node.isLeaf()) {
			acc.addElement(node);
			return;
		}

		for (int i = 0; i < node.childCount(); i++)
			collectLeavesInto(node.getChild(i), acc);
	}

	/**
	 * A blank or null description counts as unnamed.
	 */
	private static boolean hasName(RouteEntry profile) {
		return profile.getDescription() != null
				&& profile.getDescription().trim().equals("") == false;
	}

	private static void showError(String info) {
		MessageDialog.showMessage(new StringBuffer().append(
				StringTable.getString(610)).append(info).toString());
	}

	private static void showErrorId(int msg) {
		showError(StringTable.getString(msg));
	}
}
