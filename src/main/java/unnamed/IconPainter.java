/*
 * Paints icons from a table of entries indexed by the low byte of an id. Each entry is either an
 * image key for ImageCache or a byte array of drawing commands. drawIcon paints entry 4 and then
 * the requested entry at the same point. Entries 30 to 48 are registered as empty command arrays,
 * so drawing one of them paints nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class IconPainter
{

    IconPainter(int targetSize, int designSize, ImageCache imageloader)
    {
        // Command offsets and sizes are scaled by targetSize / designSize, so designSize must not
        // be zero.
        this.targetSize = targetSize;
        this.designSize = designSize;
        entries = new Object[49];
        imageCache = imageloader;
        register(0, ImageCache.ICON_FIRST);
        register(1, ImageCache.ICON_SECOND);
        register(2, ImageCache.ICON_THIRD);
        register(3, ImageCache.ICON_FOURTH);
        register(4, ImageCache.ICON_BACKGROUND);
        register(30, new byte[0]);
        register(31, new byte[0]);
        register(32, new byte[0]);
        register(33, new byte[0]);
        register(34, new byte[0]);
        register(35, new byte[0]);
        register(36, new byte[0]);
        register(37, new byte[0]);
        register(38, new byte[0]);
        register(39, new byte[0]);
        register(40, new byte[0]);
        register(41, new byte[0]);
        register(42, new byte[0]);
        register(43, new byte[0]);
        register(44, new byte[0]);
        register(45, new byte[0]);
        register(46, new byte[0]);
        register(47, new byte[0]);
        register(48, new byte[0]);
    }

    private void register(int id, Object entry)
    {
        // Ids are masked to 0..255, so -1 maps to 255. The table grows to index + 1 when needed,
        // and registering the same index twice throws IllegalArgumentException with the id.
        int index = id & 0xff;
        if(entries.length <= index)
        {
            Object grown[] = new Object[index + 1];
            System.arraycopy(entries, 0, grown, 0, entries.length);
            entries = grown;
        }
        if(entries[index] != null)
        {
            throw new IllegalArgumentException((new StringBuffer()).append("").append(id).toString());
        } else
        {
            entries[index] = entry;
            return;
        }
    }

    private Object get(int id)
    {
        // Unregistered indexes give null, and a masked index at or past the table length throws
        // ArrayIndexOutOfBoundsException.
        return entries[id & 0xff];
    }

    private void drawEntry(Graphics g, int id, int x, int y)
    {
        Object entry = get(id);
        // Byte arrays run as command lists; any other entry is an image key. Anchor 20 is
        // Graphics.TOP | Graphics.LEFT.
        if(entry instanceof byte[])
        {
            byte commands[] = (byte[])(byte[])entry;
            drawCommands(g, commands, x, y);
        } else
        {
            Image image = imageCache.getImage(entry);
            g.drawImage(image, x, y, 20);
        }
    }

    void drawIcon(Graphics g, int icon, int x, int y)
    {
        // Entry 4 is drawn first so the requested icon lands on top of it.
        drawEntry(g, 4, x, y);
        drawEntry(g, icon, x, y);
    }

    // Runs drawing commands: 0 = nested entry, 1 = image, 2 = color, 3 = filled rectangle.
    // Offsets and sizes are scaled by targetSize / designSize.
    private void drawCommands(Graphics g, byte commands[], int x, int y)
    {
        int pos = 0;
        do
        {
            // A command whose operands run past the end of the array throws
            // ArrayIndexOutOfBoundsException. An unknown opcode consumes only its own byte.
            if(pos >= commands.length)
            {
                break;
            }
            switch(commands[pos++])
            {
            case 0:
            {
                int id = commands[pos++];
                // Offsets are signed bytes scaled with integer division: with targetSize 24 and
                // designSize 16, dx 10 becomes 15. The nested entry must be a byte array and is
                // drawn recursively.
                int dx = (commands[pos++] * targetSize) / designSize;
                int dy = (commands[pos++] * targetSize) / designSize;
                drawCommands(g, (byte[])(byte[])get(id), x + dx, y + dy);
                break;
            }
            case 1:
            {
                int id = commands[pos++];
                int dx = (commands[pos++] * targetSize) / designSize;
                int dy = (commands[pos++] * targetSize) / designSize;
                // The mode byte is passed through unchanged to ImageCache.drawImage.
                byte mode = commands[pos++];
                imageCache.drawImage(g, get(id), mode, x + dx, y + dy, 20);
                break;
            }
            case 2:
            {
                // Color bytes are masked to 0..255 because Java bytes are signed, so -1 becomes
                // 255.
                int red = commands[pos++] & 0xff;
                int green = commands[pos++] & 0xff;
                int blue = commands[pos++] & 0xff;
                g.setColor(red, green, blue);
                break;
            }
            case 3:
            {
                int dx = (commands[pos++] * targetSize) / designSize;
                int dy = (commands[pos++] * targetSize) / designSize;
                int width = (commands[pos++] * targetSize) / designSize;
                int height = (commands[pos++] * targetSize) / designSize;
                g.fillRect(x + dx, y + dy, width, height);
                break;
            }
            }
        } while(true);
    }

    private final int targetSize;

    private final int designSize;

    private Object entries[];

    private final ImageCache imageCache;
}
