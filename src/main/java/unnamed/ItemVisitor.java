package unnamed;

import javax.microedition.lcdui.Graphics;

final class ItemVisitor implements ProgressCallback {
    private final AppContext listener;
    private final DirectionRenderer renderer;
    public int visitCount;
    private final boolean[] flags;
    private final ProfileEntry defaultStyle;
    private final LabelLayer owner;
    private final ProfileEntry[] styles;
    private final Graphics graphics;
    private final byte mode;
    private final int level;
    
    ItemVisitor(LabelLayer owner, byte mode, int level, ProfileEntry dynStyle, Graphics g, AppContext li, DirectionRenderer dyn) {
        this.owner = owner;
        this.mode = mode;
        this.level = level;
        defaultStyle = dynStyle;
        graphics = g;
        listener = li;
        renderer = dyn;
        visitCount = 0;
        flags = LabelLayer.getPalette(owner).flags;
        styles = LabelLayer.getPalette(owner).styles;
    }

    public void onProgress(Header item, int idx) {
        if (item instanceof ParsedHeader) {
            visitCount++;
            ParsedHeader mapItem = (ParsedHeader) item;
            short type = mapItem.getSubtype();
            boolean draw = flags[type] && (mode != 2
                    || type != LabelLayer.getPalette(owner).selectedType)
                    && mode != 1;
            if (draw || mapItem.isDirty()
                    || LabelLayer.isTypeSelected(owner, mapItem, level)
                    || LabelLayer.isFilterSelected(owner, mapItem, level)) {
                ProfileEntry pe = styles[type];
                if (pe == null) {
                    pe = defaultStyle;
                }
                if (!pe.enabled || mapItem.isDirty()) {
                    renderer.add(idx);
                } else {
                    try {
                        LabelLayer.drawPathPassFor(owner, 3, graphics, pe, LabelLayer.getLabelIterator(owner), mapItem, listener, level, idx);
                    } catch (InterruptedException ie) {
                        throw new InterruptedWrapper(ie);
                    }
                }
            }
        }
    }
}
