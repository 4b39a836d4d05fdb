/*
 * Builds a table of sixteen colours keyed 1 to 16 once, when the class is initialised, and fixes
 * each one in a final constant. The table comes from a stored file of sixteen ints when that file
 * can be read, and otherwise from built-in defaults. saveRecentColors only writes the file when it
 * is absent, so the colours it writes are picked up only the next time the class is loaded. Two
 * flags record whether the defaults were used at startup and whether the stored colours still need
 * writing.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

public class PaletteStore
{
    /**
     * Keys and values are boxed Integers: the slot number 1 to 16 and its RGB colour.
     */
    public static final Hashtable paletteMap;
    public static final int paletteSlot1;
    public static final int paletteSlot2;
    public static final int paletteSlot3;
    public static final int paletteSlot4;
    public static final int paletteSlot5;
    public static final int paletteSlot6;
    public static final int paletteSlot7;
    public static final int paletteSlot8;
    public static final int paletteSlot9;
    public static final int paletteSlot10;
    public static final int paletteSlot11;
    public static final int paletteSlot12;
    public static final int paletteSlot13;
    public static final int paletteSlot14;
    public static final int paletteSlot15;
    public static final int paletteSlot16;
    /**
     * True after a fallback to defaults or after clearRecentColors; false after a successful load
     * or save.
     */
    private static boolean needsDefaults;
    /**
     * Only set during class initialisation and never reset.
     */
    private static boolean loadedFromDefaults;

    static
    {
        paletteMap = new Hashtable();
        // A failed read falls back as well; slots already read from the file are overwritten,
        // because loadDefaults puts every key from 1 to 16.
        if (!loadRecentColors())
        {
            loadedFromDefaults = true;
            needsDefaults = true;
            loadDefaults();
        }
        // getColor unboxes without a null check, which holds because both load paths fill every
        // key from 1 to 16.
        paletteSlot1 = getColor(1);
        paletteSlot2 = getColor(2);
        paletteSlot3 = getColor(3);
        paletteSlot4 = getColor(4);
        paletteSlot5 = getColor(5);
        paletteSlot6 = getColor(6);
        paletteSlot7 = getColor(7);
        paletteSlot8 = getColor(8);
        paletteSlot9 = getColor(9);
        paletteSlot10 = getColor(10);
        paletteSlot11 = getColor(11);
        paletteSlot12 = getColor(12);
        paletteSlot13 = getColor(13);
        paletteSlot14 = getColor(14);
        paletteSlot15 = getColor(15);
        paletteSlot16 = getColor(16);
    }

    public static boolean saveRecentColors()
    {
        try
        {
            AbstractFileStore d = (new SettingsAccess()).getFileStore();
            // An existing file is left as it is and the method still returns true. The sixteen
            // ints below are written in slot order 1 to 16, and several of them differ from the
            // values in loadDefaults, starting with slot 4.
            if (!d.exists("mp.recent.colors"))
            {
                DataOutputStream out = new DataOutputStream(d.openOutput("mp.recent.colors"));
                out.writeInt(0xff0000);
                out.writeInt(0x525252);
                out.writeInt(0x5bbb);
                out.writeInt(0xddffbb);
                out.writeInt(0);
                out.writeInt(0x8b4513);
                out.writeInt(0xf5f5f5);
                out.writeInt(0x77ff77);
                out.writeInt(0xaa00);
                out.writeInt(0x888888);
                out.writeInt(0xffff44);
                out.writeInt(0xff9900);
                out.writeInt(0xbbbbff);
                out.writeInt(0xddcc00);
                out.writeInt(0xff5000);
                out.writeInt(0x9999ff);
                out.close();
            }
            needsDefaults = false;
            return true;
        }
        catch (WrappedIOException _ex)
        {
            return false;
        }
        catch (IOException _ex)
        {
            return false;
        }
    }

    public static void clearRecentColors()
    {
        AbstractFileStore fileStore = (new SettingsAccess()).getFileStore();

        // Only the flag changes here; the isWritable result is not used.
        needsDefaults = true;
        fileStore.isWritable("mp.recent.colors");
    }

    public static boolean isLoadedFromDefaults()
    {
        return loadedFromDefaults;
    }

    public static boolean isNeedingDefaults()
    {
        return needsDefaults;
    }

    private static boolean loadRecentColors()
    {
        try
        {
            AbstractFileStore fileStore = (new SettingsAccess()).getFileStore();
            if (fileStore.exists("mp.recent.colors"))
            {
                DataInputStream in = new DataInputStream(fileStore.openInput("mp.recent.colors"));
                // Reads exactly sixteen ints in slot order; a shorter file makes readInt throw an
                // EOFException, which is an IOException, so the method returns false.
                for (int i = 1; i <= 16; i++)
                    paletteMap.put(new Integer(i), new Integer(in.readInt()));
                in.close();
                needsDefaults = false;
                return true;
            }
            else
            {
                return false;
            }
        }
        catch (WrappedIOException _ex)
        {
            return false;
        }
        catch (IOException _ex)
        {
            return false;
        }
    }

    private static void loadDefaults()
    {
        putDefault(1, 0xff0000);
        putDefault(2, 0x525252);
        putDefault(3, 0x5bbb);
        putDefault(4, 0xcfcfcf);
        putDefault(5, 0);
        putDefault(6, 0x666666);
        putDefault(7, 0x999999);
        putDefault(8, 0xb4a588);
        putDefault(9, 0xb4a588);
        putDefault(10, 0xffffff);
        putDefault(11, 0xffe536);
        putDefault(12, 0xff364e);
        putDefault(13, 0xbe95ed);
        putDefault(14, 0xffe536);
        putDefault(15, 0xff364e);
        putDefault(16, 0xbe95ed);
    }

    private static void putDefault(int key, int value)
    {
        paletteMap.put(new Integer(key), new Integer(value));
    }

    private static int getColor(int idx)
    {
        // Throws a NullPointerException for a key that is not in the table; it is only called with
        // 1 to 16.
        return ((Integer) paletteMap.get(new Integer(idx))).intValue();
    }
}
