/*
 * Lazily created singleton that maps a type code to a LoadableItem class. Each registered
 * prototype's getSize supplies its code. create takes the reader's available() value as the code,
 * instantiates the mapped class, checks that its code matches, and loads it. decode does the same
 * and always closes the reader, and decodeNested applies decode to a sub-reader.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class PacketRegistry {

	private final Hashtable types;

	private static PacketRegistry instance;

	private PacketRegistry() {
		types = new Hashtable();
		register(NullHandler.INSTANCE);
		register(new PropertyTable());
		register(new Entry());
		register(new PoicBlock());
	}

	private void register(LoadableItem loadableitem) {
		Integer integer = new Integer(loadableitem.getSize());
		// Duplicate codes are rejected with an IllegalArgumentException naming the code as four
		// characters.
		if (types.containsKey(integer)) {
			throw new IllegalArgumentException(fourCCToString(integer.intValue()));
		} else {
			// The class is stored rather than the prototype, so every create builds a fresh
			// instance through its no-argument constructor.
			types.put(integer, loadableitem.getClass());
			return;
		}
	}

	public LoadableItem create(DataReader datareader)
		throws IOException, InstantiationException
	{
		int i = datareader.available();
		Integer integer = new Integer(i);
		// An unknown code returns null and leaves the reader unread.
		if (!types.containsKey(integer))
			return null;
		Class type = (Class)types.get(integer);
		if (type == getClass()) {
			throw new InstantiationException("Abstract");
		} else {
			try {
				LoadableItem loadableitem = (LoadableItem)type.newInstance();
				// The fresh instance has to report the same code it was registered under.
				if (loadableitem.getSize() != i)
					throw new IllegalArgumentException();
				loadableitem.load(datareader);
				// The null handler is consumed but never handed out
				return loadableitem instanceof NullHandler ? null : loadableitem;
			}
			catch(IllegalAccessException e) {
				throw new InstantiationException(e.getMessage());
			}
		}
	}

	public LoadableItem decode(DataReader datareader)
		throws IOException, InstantiationException
	{
		LoadableItem loadableitem;
		try {
			loadableitem = create(datareader);
		}
		finally {
			// The reader is closed even when create throws or returns null.
			datareader.close();
		}
		return loadableitem;
	}

	public LoadableItem decodeNested(DataReader datareader)
		throws IOException, InstantiationException
	{
		return decode(datareader.openSubReader());
	}

	public String toString() {
		StringBuffer stringbuffer = new StringBuffer("{\n");
		Enumeration enumeration = types.keys();
		while (enumeration.hasMoreElements()) {
			Integer integer = (Integer)enumeration.nextElement();
			Class type = (Class)types.get(integer);
			stringbuffer.append("\t(").append(fourCCToString(integer.intValue())).append(" = ").append(type.getName()).append(")\n");
		}

		return stringbuffer.append('}').toString();
	}

	public static synchronized PacketRegistry getInstance() {
		if (instance == null)
			instance = new PacketRegistry();
		return instance;
	}

	// Packs four characters into one big-endian type code
	public static int fourCC(char c, char c1, char c2, char c3) {
		// Each character should fit in one byte, since fourCCToString masks each byte with 0xff.
		// For example, 'A','B','C','D' gives 0x41424344, and fourCCToString turns that back into
		// "ABCD".
		return c << 24 | (c1 << 16 | (c2 << 8 | c3 << 0));
	}

	public static String fourCCToString(int i) {
		char chars[] = {
			(char)(i >> 24 & 0xff), (char)(i >> 16 & 0xff), (char)(i >> 8 & 0xff), (char)(i >> 0 & 0xff)
		};
		return String.valueOf(chars);
	}
}
