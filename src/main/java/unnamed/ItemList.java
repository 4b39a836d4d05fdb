package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/** The ItemList class is a container for records. It is
 * actually a thin wrapper around a Vector.
 */
public class ItemList implements StreamReader {
	/** The items vector. */
	protected final Vector items = new Vector();

	/** Instantiates a new empty item list. */
	public ItemList() {
	}

	/**
	 * Instantiates a new item list from an array.
	 *
	 * @param array the source array
	 */
	public ItemList(Record[] array) {
		this();
		for (int i = 0; i < array.length; i++) {
			items.addElement(array[i]);
		}
	}

	/**
	 * Instantiates a new item list from a stream, assuming the version is
	 * 3.
	 *
	 * @param input the input stream to read from
	 * @throws IOException if an I/O error occurred
	 */
	public ItemList(DataInputStream input) throws IOException {
		this(input, (short) 3);
	}

	/**
	 * Instantiates a new item list from a stream using a specified version of
	 * the format.
	 *
	 * @param input the input stream to read from
	 * @param version the version indicating the format to read from the stream
	 * @throws IOException if an I/O error occurred
	 */
	public ItemList(DataInputStream input, short version) throws IOException {
		this();
		readItems(input, version);
	}

	/**
	 * Write the item list to the stream using the specified version of the
	 * format.
	 *
	 * @param output the output stream to write
	 * @param version the version to use for the stream
	 * @return the output stream passed in
	 * @throws IOException if an I/O error occurred
	 */
	public DataOutputStream writeItems(DataOutputStream output, short version) throws IOException {
		// The count is written first; readItems expects it before the records and rejects a
		// negative value.
		output.writeInt(items.size());
		for (int i = 0; i < items.size(); i++) {
			((Record) items.elementAt(i)).writeTo(output, version);
		}
		return output;
	}

	/**
	 * Writes the item list using version 3 of the format.
	 *
	 * @param output the output stream to write
	 * @throws IOException if an I/O error occurred
	 */
	public void save(DataOutputStream output) throws IOException {
		writeItems(output, (short) 3);
	}

	/**
	 * Reads the item list using version 3 of the format.
	 *
	 * @param input the input stream to read from
	 * @throws IOException if an I/O error occurred
	 */
	public void readFrom(DataInputStream input) throws IOException {
		readItems(input, (short) 3);
	}

	/**
	 * Read items from the stream.
	 *
	 * @param input the input stream to read from
	 * @param version the version indicating the format to read from the stream
	 * @return the item list with items read from the stream
	 * @throws IOException if an I/O error occurred
	 */
	public ItemList readItems(DataInputStream input, short version) throws IOException {
		final int size = input.readInt();
		// A negative count means corrupt input and is rejected before the list is touched.
		if (size < 0) {
			throw new IOException("Invalid item count: " + size);
		}
		// The current items are discarded only after the count has been read and checked.
		items.setSize(0);
		for (int i = 0; i < size; i++) {
			// A null record is skipped, so the list can end up shorter than the count read;
			// writing it back then stores the smaller count.
			Record item = Record.readVersioned(input, version);
			if (item != null) {
				items.addElement(item);
			}
		}
		return this;
	}

	/**
	 * To array.
	 *
	 * @return the record[]
	 */
	public Record[] toArray() {
		Record[] records = new Record[items.size()];
		items.copyInto(records);
		return records;
	}

	/**
	 * Adds an item.
	 *
	 * @param item the item to be added
	 */
	public void add(Record item) {
		items.addElement(item);
	}

	/**
	 * Removes an item.
	 *
	 * @param item the item to be removed
	 */
	public void remove(Record item) {
		items.removeElement(item);
	}

	/**
	 * Removes the last item.
	 */
	public void removeLast() {
		// An empty list makes the index -1, so this throws.
		items.removeElementAt(items.size() - 1);
	}

	/**
	 * Size.
	 *
	 * @return the number of items in this collection.
	 */
	public int size() {
		return items.size();
	}

	/**
	 * Lists the items, one per line.
	 *
	 * @return the items as text
	 */
	public String toString() {
		StringBuffer s = new StringBuffer();
		for (Enumeration elements = items.elements(); elements.hasMoreElements();) {
			s.append(elements.nextElement()).append('\n');
		}
		return s.toString();
	}

	/**
	 * Contains an item.
	 *
	 * @param item the item to test for containment
	 * @return <code>true</code> if this collection contains the specified
	 *         element. More formally, returns <code>true</code> if and only
	 *         if this collection contains at least one element e such that
	 *         (item==null ? e==null : item.equals(e)).
	 */
	public boolean contains(Record item) {
		return items.contains(item);
	}

	/**
	 * Returns the hash code value for this item list, based on its items.
	 *
	 * @return the hash code value for this item list. This is calculated as:
	 *         <pre>
	 * int result = 17;
	 * for (int x = 0; x &lt; size(); x++) {
	 * 	result += items.elementAt(x).hashCode();
	 * }
	 * return result;
	 * </pre>
	 */
	public int hashCode() {
		int result = 17;
		for (int x = 0; x < size(); x++) {
			// The item hashes are summed, so order does not matter, matching equals.
			result += items.elementAt(x).hashCode();
		}
		return result;
	}

	/**
	 * Indicates whether some other object is "equal to" this item list. Two
	 * item lists are considered equal if and only if both the arguments represent
	 * item lists and if they contain precisely the same set of elements.
	 *
	 * @param obj the object with which to compare
	 * @return <code>true</code> if this object is the same as the obj
	 *         argument; <code>false</code> otherwise.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof ItemList)) {
			return false;
		}
		Record[] array = ((ItemList) obj).toArray();
		// The sizes and the count of each item are compared, so order is ignored.
		if (array.length != items.size()) {
			return false;
		}
		for (int i = 0; i < array.length; i++) {
			if (count(items, array[i]) != count(((ItemList) obj).items, array[i])) {
				return false;
			}
		}
		return true;
	}

	private static int count(Vector v, Object o) {
		int n = 0;
		for (int i = 0; i < v.size(); i++) {
			Object e = v.elementAt(i);
			if (o == null ? e == null : o.equals(e)) {
				n++;
			}
		}
		return n;
	}

	/**
	 * Gets an item at the given index.
	 *
	 * @param index the zero-relative index of the item
	 * @return the (possibly <code>null</code>) element at the given index.
	 */
	public Record get(int index) {
		return (Record) items.elementAt(index);
	}

	/**
	 * Replaces an existing item with another item.
	 *
	 * @param oldItem the old item to be replaced
	 * @param newItem the new item
	 * @return <code>true</code> if the item was replaced, <code>false</code>
	 *         otherwise
	 */
	public boolean replace(Record oldItem, Record newItem) {
		// Only the first item that is equal to oldItem is replaced.
		int index = items.indexOf(oldItem);
		if (index == -1) {
			return false;
		}
		items.setElementAt(newItem, index);
		return true;
	}

	/**
	 * Insert an item into the list at the given position.
	 *
	 * @param item the item to be inserted
	 * @param index the zero-relative index of the item
	 */
	public void insert(Record item, int index) {
		items.insertElementAt(item, index);
	}

	/**
	 * Removes an item at the given index.
	 *
	 * @param index the zero-relative index of the item
	 * @return the item that was removed.
	 */
	public Record removeAt(int index) {
		// The item is fetched first, so an invalid index throws before anything is removed.
		Record item = (Record) items.elementAt(index);
		items.removeElementAt(index);
		return item;
	}

	/**
	 * Clears all elements in the collection.
	 */
	public void clear() {
		items.removeAllElements();
	}
}
