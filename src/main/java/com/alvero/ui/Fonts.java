/*
 * Builds and caches the fonts used by the UI, all derived from the look and feel's label font.
 * deriveFont turns a FontSpec into style bits and a size and passes them to deriveStyledFont. That
 * method keeps one derived font per base font, bold/italic combination and point size. The title
 * and subtitle fonts are created lazily under the class lock, and the size of one character cell
 * is measured through a Cache subclass. reset clears the derived fonts and both lazy fonts and
 * calls invalidate on the character-size cache.
 */
package com.alvero.ui;

import com.alvero.Natives;
import com.alvero.app.Notifier;
import com.alvero.util.Cache;
import com.alvero.util.Environment;
import com.alvero.util.MathUtil;
import com.alvero.util.Settings;
import com.alvero.util.UnexpectedTypeException;
import com.alvero.util.Logger2.Log;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Objects;

import javax.swing.UIManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Fonts {
    /**
     * The no-arg FontRenderContext constructor is protected, hence the empty anonymous subclass.
     * It yields the default context, with an identity transform and no antialiasing or fractional
     * metrics, used for every TextLayout measurement here.
     */
    @NotNull
    public static final FontRenderContext fontRenderContext = new FontRenderContext() {
    };
    @NotNull
    private static final HashMap<Font, Font[][]> derivedFontCache = new HashMap<>();
    @NotNull
    private static final CharSizeCache charSizeCache = new CharSizeCache();
    @Nullable
    private static Font titleFont;
    @Nullable
    private static Font subtitleFont;

    public static void reset() {
        derivedFontCache.clear();
        charSizeCache.invalidate();
        titleFont = null;
        subtitleFont = null;
    }

    @NotNull
    public static Font deriveFont(@NotNull Font base, @NotNull FontSpec spec) {
        int style = base.getStyle();
        int size = base.getSize() + spec.sizeDelta();
        if (spec.isBold()) {
            style |= 1;
        } else if (spec.isPlain()) {
            // -2 has every bit set except the lowest, so this clears bold only; -3 below clears
            // italic only.
            style &= -2;
        }

        if (spec.isItalic()) {
            style |= 2;
        } else if (spec.isNotItalic()) {
            style &= -3;
        }

        return deriveStyledFont(base, style, size);
    }

    @NotNull
    public static Font deriveStyledFont(@NotNull Font base, int style, int size) {
        // Any style bit above the lowest three is rejected, and so is a negative size. A style
        // containing value 4 passes the check, but only its lower two bits choose the slot and are
        // passed to Font.deriveFont.
        if ((style & -8) != 0) {
            throw new IllegalArgumentException("wrong style: " + style);
        } else if (size < 0) {
            throw new UnexpectedTypeException(size);
        } else {
            // one slot for each combination of the bold and italic bits
            Font[][] fonts = derivedFontCache.computeIfAbsent(base, (f) -> {
                return new Font[4][];
            });
            int subIndex = style & 3;
            Font[] fontsSub = fonts[subIndex];
            Font derived;
            // The size already fits this slot's array, so the font is taken from it or created and
            // stored in place.
            if (fontsSub != null && size < fontsSub.length) {
                if (fontsSub[size] == null) {
                    derived = base.deriveFont(subIndex, (float)size);
                    fontsSub[size] = derived;
                } else {
                    derived = fontsSub[size];
                }
            } else {
                // Grows the slot array to exactly size + 1 and keeps the earlier entries. Example:
                // a slot holding sizes up to 14 (length 15) that is asked for 20 becomes length
                // 21, with index 20 filled and indexes 15 to 19 still empty.
                Font[] grownFonts = new Font[size + 1];
                if (fontsSub != null) {
                    System.arraycopy(fontsSub, 0, grownFonts, 0, fontsSub.length);
                }

                derived = SwingUtils.toPlainFont(base.deriveFont(subIndex, (float)size));
                grownFonts[size] = derived;
                fonts[subIndex] = grownFonts;
            }

            return derived;
        }
    }

    public static Font getDefaultFont() {
        return UIManager.getFont("Label.font");
    }

    public static Font getFont(@NotNull FontSpec spec) {
        return deriveFont(getDefaultFont(), spec);
    }

    @NotNull
    public static synchronized Font getTitleFont() {
        if (titleFont == null) {
            Font baseFont = getDefaultFont();
            String resourcePath = "/fonts/open-sans-v18-latin-800.ttf";

            Font resourceFont;
            try {
                try (InputStream in = Objects.requireNonNull(new Notifier().openResource("/fonts/open-sans-v18-latin-800.ttf"))) {
                    resourceFont = Font.createFont(0, in);
                }
            } catch (Throwable e) {
                Log.error("Cannot load font: /fonts/open-sans-v18-latin-800.ttf", e);
                resourceFont = baseFont;
            }

            titleFont = deriveStyledFont(resourceFont, baseFont.getStyle(), (int)(baseFont.getSize() * 2.5D));
        }

        return titleFont;
    }

    @NotNull
    public static synchronized Font getSubtitleFont() {
        if (subtitleFont == null) {
            Font baseFont = getDefaultFont();
            // Uses the title font's face at 1.63 times the label size, truncated: 12 gives 19.
            // getTitleFont is called first, so the title font is created if it does not exist yet.
            subtitleFont = deriveStyledFont(getTitleFont(), baseFont.getStyle(), (int)(baseFont.getSize() * 1.63D));
        }

        return subtitleFont;
    }

    public static Font getNormalFont() {
        return getFont(FontSpec.NORMAL);
    }

    public static Font getSmallFont() {
        return getFont(FontSpec.SMALL);
    }

    public static Font getDefaultMonoFont() {
        return getNormalFont();
    }

    public static Fonts.CharSize getCharSize() {
        // The cache's compute returns a CharSize, hence the cast.
        return (Fonts.CharSize)charSizeCache.get();
    }

    /**
     * Size in pixels of one text cell; the constructor rejects a height or width of zero or less.
     */
    public static final class CharSize {
        public final int height;
        public final int width;

        public CharSize(int height, int width) {
            if (height <= 0) {
                throw new UnexpectedTypeException(height);
            } else if (width <= 0) {
                throw new UnexpectedTypeException(width);
            } else {
                this.height = height;
                this.width = width;
            }
        }
    }

    private static final class CharSizeCache extends Cache {
        @NotNull
        protected CharSize measureCharSize() {
            Environment environment = Environment.getInstance();
            // Adds one extra pixel of height on macOS and Linux and none elsewhere.
            int pad1 = !environment.isMac() && !environment.isLinux() ? 0 : 1;
            Font font = UIManager.getFont("Label.font");
            String letters = "AaBbCcDdEeFfGgHhJjKkLlMmNnOoPpQqRrSsTtUuVvWwXxYyZz0123456789";
            TextLayout textLayout = new TextLayout("AaBbCcDdEeFfGgHhJjKkLlMmNnOoPpQqRrSsTtUuVvWwXxYyZz0123456789", font, Fonts.fontRenderContext);
            // The height is the rounded ink height of a string of upper- and lower-case letters
            // and digits, plus one, plus the platform pad.
            int height = MathUtil.round(textLayout.getBounds().getHeight()) + 1 + pad1;
            // the width of a space is the difference between "a a" and "aa"
            TextLayout layout1 = new TextLayout("a a", font, Fonts.fontRenderContext);
            TextLayout layout2 = new TextLayout("aa", font, Fonts.fontRenderContext);
            double w1 = layout1.getBounds().getWidth();
            double w2 = layout2.getBounds().getWidth();
            // Example: bounds of 20.4 for "a a" and 15.1 for "aa" give a width of round(5.3) = 5.
            int width = MathUtil.round(w1 - w2);
            // A zero or negative space width means the font measures wrongly. If the boolean
            // setting read below is false, the process prints an error and exits with status 1; if
            // it is true, the width falls back to 4.
            if (width <= 0) {
                Log.error("invalid space=" + width + " w1=" + w1 + " w2=" + w2 + " font=" + font);
                if (!Settings.getBoolean("yk.ignore.bad.font", false)) {
                    String message = "UI cannot run on this system: font settings are invalid";
                    Log.error("UI cannot run on this system: font settings are invalid");
                    System.out.println("Error: UI cannot run on this system: font settings are invalid. Please send the log file " + Natives.getLogFilePath() + " to support@vendor.example");
                    System.exit(1);
                }

                width = 4;
            }

            return new CharSize(height, width);
        }

        @Override
        @NotNull
        protected Object compute() {
            return this.measureCharSize();
        }
    }
}
