/*
 * Visits map items and, for each ParsedHeader, decides whether to paint it now, defer it or skip
 * it, counting visited items in visitCount. The enabled flags and style rows are taken from the
 * owner's style when constructed.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class ItemVisitor implements ProgressCallback {
    private final AppContext listener;
    private final ChunkedIntList renderer;
    public int visitCount;
    private final boolean[] flags;
    private final ProfileEntry defaultStyle;
    private final MapRenderer owner;
    private final ProfileEntry[] styles;
    private final Graphics graphics;
    private final byte mode;
    private final int level;
    
    ItemVisitor(MapRenderer owner, byte mode, int level, ProfileEntry dynStyle, Graphics g, AppContext li, ChunkedIntList dyn) {
        this.owner = owner;
        this.mode = mode;
        this.level = level;
        defaultStyle = dynStyle;
        graphics = g;
        listener = li;
        renderer = dyn;
        visitCount = 0;
        flags = MapRenderer.styleOf(owner).enabledRows;
        styles = MapRenderer.styleOf(owner).rows;
    }

    public void onProgress(Header item, int idx) {
        if (item instanceof ParsedHeader) {
            visitCount++;
            ParsedHeader mapItem = (ParsedHeader) item;
            short type = mapItem.getSubtype();
            // An item is drawn by type only if its row is enabled, mode is not 1, and, in mode 2,
            // its type differs from the style key; dirty, name-selected or number-selected items
            // are handled regardless.
            boolean draw = flags[type] && (mode != 2
                    || type != MapRenderer.styleOf(owner).key)
                    && mode != 1;
            if (draw || mapItem.isDirty()
                    || MapRenderer.nameSelected(owner, mapItem, level)
                    || MapRenderer.numberSelected(owner, mapItem, level)) {
                ProfileEntry pe = styles[type];
                if (pe == null) {
                    pe = defaultStyle;
                }
                // Disabled styles and dirty items are deferred by adding their index to the
                // renderer list instead of being painted here.
                if (!pe.enabled || mapItem.isDirty()) {
                    renderer.add(idx);
                } else {
                    MapRenderer.paintSegment(owner, 3, graphics, pe, MapRenderer.iteratorOf(owner), mapItem, listener, level, idx);
                }
            }
        }
    }
}
