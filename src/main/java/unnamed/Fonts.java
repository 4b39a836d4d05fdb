/*
 * Shared MIDP fonts, built once when the interface is first used. Their sizes are chosen from the
 * FeatureFlags screen flags. Row heights are derived from the list font.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public interface Fonts {
	/**
	 * Font.getFont takes face, style and size. Face 64 is proportional, 32 monospace and 0 system.
	 * Style 0 is plain, 1 bold and 2 italic. Size 0 is medium, 8 small and 16 large. largeScreen
	 * is tested first, so it wins if both flags are set.
	 */
	Font PLAIN_FONT = Font.getFont(64, 0,
			FeatureFlags.largeScreen ? 16 : FeatureFlags.smallScreen ? 8 : 0);
	/**
	 * Unlike PLAIN_FONT, this falls back to small rather than medium when neither flag is set.
	 */
	Font SMALL_PLAIN_FONT = Font.getFont(64, 0,
			FeatureFlags.largeScreen ? 16 : FeatureFlags.smallScreen ? 8 : 8);
	Font BOLD_FONT = Font.getFont(64, 1,
			FeatureFlags.largeScreen ? 16 : FeatureFlags.smallScreen ? 8 : 0);
	Font LABEL_FONT = Font.getFont(64, 0,
			FeatureFlags.largeScreen ? 16 : FeatureFlags.smallScreen ? 8 : 8);
	/**
	 * Large unless the screen is small. largeScreen is not consulted.
	 */
	Font LARGE_BOLD_FONT = Font.getFont(64, 1, FeatureFlags.smallScreen ? 8 : 16);
	Font HINT_FONT = Font.getFont(64, 0,
			FeatureFlags.largeScreen ? 16 : FeatureFlags.smallScreen ? 8 : 8);
	Font SMALL_BOLD_FONT = Font.getFont(64, 1,
			FeatureFlags.largeScreen ? 16 : FeatureFlags.smallScreen ? 8 : 8);
	Font HEADER_FONT = Font.getFont(64, 1,
			FeatureFlags.largeScreen ? 16 : FeatureFlags.smallScreen ? 8 : 8);
	Font LARGE_PLAIN_FONT = Font.getFont(64, 0, FeatureFlags.smallScreen ? 8 : 16);
	Font MONO_BOLD_FONT = Font.getFont(32, 1,
			FeatureFlags.largeScreen ? 16 : FeatureFlags.smallScreen ? 8 : 0);
	Font LIST_FONT = Font.getFont(64, 0,
			FeatureFlags.largeScreen ? 16 : FeatureFlags.smallScreen ? 8 : 0);
	Font TINY_FONT = Font.getFont(64, 0, 8);
	/**
	 * On small screens this is an explicit small proportional font instead of the platform
	 * default.
	 */
	Font DEFAULT_FONT = FeatureFlags.smallScreen ? Font.getFont(64, 0, 8)
			: Font.getDefaultFont();
	Font MEDIUM_BOLD_FONT = Font.getFont(64, 1, FeatureFlags.smallScreen ? 8 : 0);
	Font STATUS_FONT = Font.getFont(64, 0, 8);
	Font TITLE_FONT = Font.getFont(64, 1, FeatureFlags.smallScreen ? 8 : 0);
	Font SYSTEM_FONT = Font.getFont(0, 0, FeatureFlags.smallScreen ? 8 : 0);
	Font BUTTON_FONT = Font.getFont(64, 1, FeatureFlags.smallScreen ? 8 : 0);
	Font MENU_FONT = Font.getFont(64, 1, FeatureFlags.smallScreen ? 8 : 0);
	Font SYSTEM_PLAIN_FONT = Font.getFont(0, 0, 0);
	Font SYSTEM_BOLD_FONT = Font.getFont(0, 1, 0);
	Font SYSTEM_LARGE_FONT = Font.getFont(0, 0, FeatureFlags.smallScreen ? 8 : 16);
	Font SYSTEM_LARGE_BOLD_FONT = Font.getFont(0, 1, FeatureFlags.smallScreen ? 8 : 16);
	Font SYSTEM_SMALL_FONT = Font.getFont(0, 0, 8);
	Font SYSTEM_SMALL_BOLD_FONT = Font.getFont(0, 1, 8);
	Font SYSTEM_ITALIC_FONT = Font.getFont(0, 2, 0);
	Font TINY_BOLD_FONT = Font.getFont(64, 1, 8);
	/**
	 * Adds 4 pixels of padding to the list font's height. A 14-pixel font gives 18 and a half row
	 * of 9. Odd row heights round down when halved.
	 */
	int ROW_HEIGHT = 4 + Fonts.LIST_FONT.getHeight();
	int HALF_ROW_HEIGHT = Fonts.ROW_HEIGHT / 2;
	int LINE_SPACING = Fonts.ROW_HEIGHT;
	long FIXED_STEP = FixedMath.toFixed(3L) / 32L;
}
