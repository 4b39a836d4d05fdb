/*
 * Finds an image for a ProfileData by searching the stats store's groups for one named by getName2
 * and, inside it, an entry named by getTitle. The entry's own image data wins. Otherwise the
 * group's data is used, decoded once per group and shared. Otherwise the missing-icon placeholder
 * from the screen manager is returned. Results are cached by title, and entries with neither image
 * are remembered by author so later lookups skip the search.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class ImageCache2 {
    private final RouteGroups resources;
    private final Hashtable imagesByName;
    private final Hashtable imagesByKey;
    /**
     * Author strings of entries found to have no image at all; only these short-circuit to the
     * placeholder.
     */
    private final Vector missing;
    private final DialogFactory fallbackProvider;

    public ImageCache2() {
        final AppController app = AppController.getInstance();
        imagesByName = new Hashtable();
        imagesByKey = new Hashtable();
        resources = app.getProfileStore()
        .getStatsStore();
        missing = new Vector();
        fallbackProvider = app.getScreenManager();
    }

    private final Image loadImage(final String key, final String value,
    final String idx) throws IOException {
        final PoicBlock[] groups = resources.getGroups();
        for (int i = 0, len = groups.length; i < len; i++) {
            if (groups[i].getName().equals(key)) {
                final Entry[] entries = groups[i].getEntries();
                for (int j = 0; j < entries.length; j++) {
                    final Entry record = entries[j];
                    if (record.getName().equals(value)) {
                        if (null != record.getData()) {
                            final Image image = Image
                            .createImage(new ByteArrayInputStream(
                            record
                            .getData()));
                            imagesByName.put(value, image);
                            return image;
                        }
                        // fall back to the group icon
                        if (null != groups[i].getData()) {
                            // imagesByKey lets every entry of one group reuse a single decoded
                            // group image.
                            Image image = (Image) imagesByKey.get(key);
                            if (null == image) {
                                image = Image
                                .createImage(new ByteArrayInputStream(
                                groups[i]
                                .getData()));
                                imagesByKey.put(key, image);
                            }
                            imagesByName.put(value, image);
                            return image;
                        }
                        // remember entries without any icon
                        missing.addElement(idx);
                        return placeholder();
                    }
                }
            }
        }
        // When no group or entry matches, nothing is recorded, so the next call searches again.
        return placeholder();
    }
    public Image getImage(final ProfileData s) {
        final String key = s.getName2();
        final String value = s.getTitle();
        Image image = (Image) imagesByName.get(value);
        if (null != image) return image;
        try {
            if (missing.contains(s.getAuthor())) return placeholder();
            return loadImage(key, value, s.getAuthor());
        } catch (final IOException e) {
            // A decode failure returns null rather than the placeholder and caches nothing, so the
            // next call retries.
            return null;
        }
    }
    private final Image placeholder() {
        return fallbackProvider
        .getImage(ImageCache.missingIcon);
    }
}
