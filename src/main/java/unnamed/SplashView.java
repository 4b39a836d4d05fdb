/*
 * Draws a splash screen: a background fill, an image, up to two optional text lines and a status
 * line, each text outlined in the background colour. onSizeChanged computes the vertical layout,
 * and showNotify reruns it with the scaled size when the view is shown. setStatus triggers a
 * repaint. When an animation colour is given, the image is centered and a gradient fills the
 * bottom quarter.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashView extends ScalingCanvas {
    private int titleY, gap1, gap2, gap3;
    private final int background;
    private final Image image;
    private final String firstText;
    private final int firstColor;
    private final String secondText;
    private final int secondColor;
    /**
     * Volatile so a status set on another thread is seen by render.
     */
    private volatile String status;
    private final int statusColor;
    private GradientPainter animation;
    private int animationColor;
    
    public SplashView(final Image image, final String firstText,
    final String secondText, final int background, final int firstColor,
    final int secondColor, final int statusColor,
    final String animationColor) {
        if (image == null) throw new NullPointerException("IMG");
        if (animationColor != null && animationColor.length() > 0) {
            animation = new GradientPainter();
            // Parsed as hexadecimal; a non-hex string throws NumberFormatException from the
            // constructor.
            this.animationColor = Integer.parseInt(animationColor, 16);
        }
        this.image = image;
        this.background = background;
        this.firstColor = firstColor;
        this.secondColor = secondColor;
        this.statusColor = statusColor;
        // Both texts must be non-null; an empty text is stored as null, which means it is not
        // drawn and gets no space.
        this.firstText = firstText.length() > 0 ? firstText : null;
        this.secondText = secondText.length() > 0 ? secondText : null;
    }
    public void setStatus(final String status1) {
        status = status1;
        repaint();
    }
    @Override protected void onSizeChanged(final int w, final int h) {
        final int iconToTitle = 11;
        final int titleToAuthor = 2;
        final int border = 1;
        // Texts start at 70 percent of the height. The rest, minus the status font and the present
        // text heights, gives h2; gap2 and gap3 take 2 and 1 shares of slots, and gap1 gets half
        // of what remains. With h = 320 and every font 15 high: height = 320 - 15 - 224 = 81, h2 =
        // 51, slots = 13, gap2 = 102 / 13 = 7, gap3 = 3, gap1 = (51 - 7 - 3) / 2 = 20.
        titleY = h * 7 / 10;
        final int height = h - Fonts.TINY_BOLD_FONT.getHeight() - titleY;
        int slots = iconToTitle;
        int h2 = height;
        if (firstText != null) {
            h2 -= Fonts.TINY_FONT.getHeight();
        }
        if (secondText != null) {
            slots += titleToAuthor;
            h2 -= Fonts.DEFAULT_FONT.getHeight();
            gap2 = Math.max(0, titleToAuthor * h2 / slots);
        }
        gap3 = Math.max(0, border * h2 / slots);
        gap1 = (h2 - gap2 - gap3) / 2;
    }
    @Override protected void showNotify() {
        super.showNotify();
        sizeChanged(getScaledWidth(), getScaledHeight());
    }
    
    private static void drawOutlined(final Graphics graphics,
    final String s, final int x, final int y, final int anchor,
    final int color, final int outline) {
        graphics.setColor(outline);
        final int radius = 2;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                // Skips the center offset; the other 24 positions within two pixels form the
                // outline, drawn before the text itself.
                if ((dx | dy) == 0) continue;
                graphics.drawString(s, x - dx, y - dy, anchor);
            }
        }
        graphics.setColor(color);
        graphics.drawString(s, x, y, anchor);
    }
    
    @Override protected void render(final Graphics graphics) {
        graphics.setColor(background);
        graphics.fillRect(graphics.getClipX(), graphics.getClipY(),
        graphics.getClipWidth(),
        graphics.getClipHeight());
        final int anchor = Graphics.HCENTER | Graphics.TOP;
        final int w = getScaledWidth();
        final int centerX = w / 2;
        int y = titleY;
        if (animation != null) {
            final int h = getScaledHeight();
            graphics.drawImage(image, centerX, h / 2, Graphics.HCENTER
            | Graphics.VCENTER);
            animation.createGradient(w, h / 4, animationColor, false, false);
            animation.drawGradient(graphics, 0, h - h / 4, w);
        } else {
            graphics.drawImage(image, centerX, 0, anchor);
        }
        if (firstText != null) {
            y += gap1;
            graphics.setFont(Fonts.TINY_FONT);
            drawOutlined(graphics, firstText, centerX, y, anchor, firstColor,
            background);
            y += Fonts.TINY_FONT.getHeight();
        }
        if (secondText != null) {
            y += gap2;
            graphics.setFont(Fonts.DEFAULT_FONT);
            drawOutlined(graphics, secondText, centerX, y, anchor, secondColor,
            background);
            y += Fonts.DEFAULT_FONT.getHeight();
        }
        // status is read once, so a concurrent setStatus cannot change it between the null check
        // and drawing.
        final String currentStatus = status;
        if (currentStatus != null) {
            y += gap3;
            graphics.setFont(Fonts.TINY_BOLD_FONT);
            drawOutlined(graphics, currentStatus, centerX, y, anchor,
            statusColor,
            background);
        }
    }
}
