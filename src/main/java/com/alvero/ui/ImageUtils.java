/*
 * Static helpers that convert AWT images to BufferedImage and derive new images from them: flips,
 * a quarter rotation, edge cropping, tinting, alpha masking, disabling and chained filters. The
 * pixel-level helpers first pass the image through toBufferedImage, which asserts through
 * ensureLoaded that the image is fully loaded. They then allocate an ARGB image with
 * createArgbImage and copy pixels with getRGB and setRGB. Tinting and alpha masking work
 * differently: they wrap the image source in an RGBImageFilter and let the toolkit produce the
 * filtered image.
 */
package com.alvero.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.awt.image.RGBImageFilter;
import java.util.List;
import java.util.function.Function;

import javax.swing.GrayFilter;

import com.alvero.util.Assertions;

import org.jetbrains.annotations.NotNull;

public final class ImageUtils
{
    /**
     * Observer that asks for no further notifications, so calls that take it report the image's
     * current state without waiting; callers rely on ensureLoaded having checked the image first.
     */
    @NotNull
    private static final ImageObserver NULL_OBSERVER = (img, infoflags, x, y, width, height) -> false;

    public static boolean hasAllBits(int flags)
    {
        return (flags & java.awt.image.ImageObserver.ALLBITS) != 0;
    }

    /**
     * Only checks the status and does not wait: an image whose pixels are not all available yet
     * fails the assertion. The -1 sizes ask about the image at its natural size.
     */
    public static void ensureLoaded(@NotNull Image image)
    {
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        int bits = toolkit.checkImage(image, -1, -1, NULL_OBSERVER);
        if (!hasAllBits(bits)) Assertions.fail();
    }

    @NotNull
    public static BufferedImage toBufferedImage(@NotNull Image image)
    {
        ensureLoaded(image);

        // A BufferedImage is returned as is rather than copied, so changes to the result also
        // change the input.
        if (image instanceof BufferedImage) {
            BufferedImage result = (BufferedImage) image;
            if (result != null) return result;
        }
        else {
            // Any other image is drawn once into a new transparent ARGB image of the same size.
            BufferedImage result = createClearedImage(
                    image.getWidth(NULL_OBSERVER), image.getHeight(NULL_OBSERVER));
            Graphics2D g = result.createGraphics();
            try {
                g.drawImage(image, 0, 0, NULL_OBSERVER);
            }
            finally {
                g.dispose();
            }
            if (result != null) return result;
        }
        throw new IllegalStateException("Method must not return null");
    }

    @NotNull
    public static BufferedImage createArgbImage(int width, int height)
    {
        // Both sizes must be positive; the 4-byte ABGR type keeps a full alpha channel for each
        // pixel.
        if (width <= 0) Assertions.fail();
        if (height <= 0) Assertions.fail();
        return new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);
    }

    @NotNull
    public static BufferedImage createClearedImage(int width, int height)
    {
        BufferedImage image = createArgbImage(width, height);
        clearImage(image);
        if (image != null) return image;
        throw new IllegalStateException("Method must not return null");
    }

    /**
     * Paints the whole image with black at alpha 0 through a temporary Graphics2D, which is
     * disposed even if the fill throws.
     */
    public static void clearImage(@NotNull BufferedImage image)
    {
        Graphics2D g = image.createGraphics();
        try {
            g.setColor(new Color(0, 0, 0, 0));
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
        }
        finally {
            g.dispose();
        }
    }

    @NotNull
    public static BufferedImage flipHorizontal(@NotNull Image image)
    {
        BufferedImage input = toBufferedImage(image);
        int width = input.getWidth();
        int height = input.getHeight();
        BufferedImage output = createArgbImage(width, height);
        // Column x moves to width - x - 1: with a width of 4, column 0 lands at 3 and column 3
        // lands at 0.
        for (int x = 0; x < width; x++)
            for (int y = 0; y < height; y++)
                output.setRGB(width - x - 1, y, input.getRGB(x, y));
        if (output != null) return output;
        throw new IllegalStateException("Method must not return null");
    }

    @NotNull
    public static BufferedImage flipVertical(@NotNull Image image)
    {
        BufferedImage input = toBufferedImage(image);
        int width = input.getWidth();
        int height = input.getHeight();
        BufferedImage output = createArgbImage(width, height);
        // Row y moves to height - y - 1, swapping top and bottom; columns stay where they are.
        for (int x = 0; x < width; x++)
            for (int y = 0; y < height; y++)
                output.setRGB(x, height - y - 1, input.getRGB(x, y));
        if (output != null) return output;
        throw new IllegalStateException("Method must not return null");
    }

    @NotNull
    public static BufferedImage rotateQuarter(@NotNull Image image)
    {
        BufferedImage input = toBufferedImage(image);
        int width = input.getWidth();
        int height = input.getHeight();
        // transposed image: width and height swap
        BufferedImage result = createArgbImage(height, width);
        for (int x = 0; x < width; x++)
            for (int y = 0; y < height; y++)
                result.setRGB(y, x, input.getRGB(x, y));

        // A transpose followed by a horizontal flip gives a clockwise quarter turn. Input pixel
        // (x, y) ends at (height - 1 - y, x), so in a 3-by-2 image the top-left pixel goes to (1,
        // 0), the top-right corner of the 2-by-3 result.
        result = flipHorizontal(result);

        if (result != null) return result;
        throw new IllegalStateException("Method must not return null");
    }

    @NotNull
    public static BufferedImage copyEdges(@NotNull Image image, float xDim, float yDim)
    {
        BufferedImage input = toBufferedImage(image);
        int width = input.getWidth();
        int height = input.getHeight();

        // Edge widths are fractions of the size, rounded to whole pixels: xDim 0.25 on a width of
        // 10 gives round(2.5) = 3 columns.
        int xEdge = Math.round(xDim * width);
        int yEdge = Math.round(yDim * height);

        BufferedImage output = createClearedImage(width, height);
        // A pixel is copied if it lies in the left band or the top band; everything else stays
        // transparent from createClearedImage.
        for (int x = 0; x < width; x++)
            for (int y = 0; y < height; y++)
                if (x < xEdge || y < yEdge)
                    output.setRGB(x, y, input.getRGB(x, y));

        if (output != null) return output;
        throw new IllegalStateException("Method must not return null");
    }

    /**
     * Opaque parts of {@code image} are tinted with {@code color}, transparent parts are not touched.
     */
    @NotNull
    public static Image tint(@NotNull Image image, @NotNull Color color)
    {
        ImageProducer producer = new FilteredImageSource(image.getSource(), new ColorAlphaFilter(color));
        Image result = Toolkit.getDefaultToolkit().createImage(producer);
        if (result != null) return result;
        throw new IllegalStateException("Method must not return null");
    }

    /**
     * Combines {@code image} with {@code alphaMask} of the same size: colors are taken from {@code alphaMask},
     * alpha is the product of both images' alpha.
     */
    public static Image applyAlphaMask(@NotNull Image image, @NotNull Image alphaMask)
    {
        ensureLoaded(image);
        ensureLoaded(alphaMask);

        // The sizes must match because AlphaMaskFilter reads the mask at the same x, y as each
        // image pixel.
        if (image.getWidth(NULL_OBSERVER) != alphaMask.getWidth(NULL_OBSERVER)) Assertions.fail();
        if (image.getHeight(NULL_OBSERVER) != alphaMask.getHeight(NULL_OBSERVER)) Assertions.fail();
        // The mask is converted to a BufferedImage so the filter can read any of its pixels with
        // getRGB.
        BufferedImage converted = toBufferedImage(alphaMask);

        ImageProducer producer = new FilteredImageSource(image.getSource(), new AlphaMaskFilter(converted));
        return Toolkit.getDefaultToolkit().createImage(producer);
    }

    @NotNull
    public static Image toDisabledImage(@NotNull Image image)
    {
        /*
            Grayscale, brightened version of the image; transparency is kept.
         */
        Image result = GrayFilter.createDisabledImage(image);
        if (result != null) return result;
        throw new IllegalStateException("Method must not return null");
    }

    @NotNull
    public static Image applyFilters(
            @NotNull final Image image, @NotNull List<? extends Function<Image, Image>> filters)
    {
        Image result = image;
        // Filters run in list order, each on the previous result; an empty list returns the input
        // itself.
        for (Function<Image, Image> filter : filters) result = filter.apply(result);
        if (result != null) return result;
        throw new IllegalStateException("Method must not return null");
    }

    /**
     * Replaces each pixel's color with the tint color and scales its alpha by the tint's alpha. A
     * pixel at alpha 128 under an opaque tint keeps 128; under a tint of alpha 128 it gets 128 *
     * 128 / 255 = 64.
     */
    private static final class ColorAlphaFilter extends RGBImageFilter
    {
        private final int color;

        public ColorAlphaFilter(@NotNull Color color)
        {
            this.color = color.getRGB();
            // Allowed to filter only the palette of an indexed image instead of every pixel, since
            // the result does not depend on x and y.
            canFilterIndexColorModel = true;
        }

        @Override
        public int filterRGB(int x, int y, int rgb)
        {
            int rgb1 = color;
            int alpha = rgb >> 24 & 0xff;
            int alpha1 = rgb1 >> 24 & 0xff;

            return rgb1 & 0x00ffffff | Math.min(255, alpha * alpha1 / 255) << 24 & 0xff000000;
        }
    }

    /**
     * Unlike ColorAlphaFilter, this filter depends on position, so it leaves
     * canFilterIndexColorModel at its default and is applied pixel by pixel.
     */
    private static final class AlphaMaskFilter extends RGBImageFilter
    {
        @NotNull
        private final BufferedImage mask;

        public AlphaMaskFilter(@NotNull BufferedImage mask)
        {
            this.mask = mask;
        }

        @Override
        public int filterRGB(int x, int y, int rgbIn)
        {
            int rgbMask = mask.getRGB(x, y);
            int alpha0 = rgbIn >> 24 & 0xff;
            int alphaMask = rgbMask >> 24 & 0xff;
            // For example, an opaque image pixel under a mask alpha of 102 gets alpha 255 * 102 /
            // 255 = 102, and a fully transparent mask pixel hides the image pixel entirely.
            return rgbMask & 0x00ffffff | Math.min(255, alpha0 * alphaMask / 255) << 24 & 0xff000000;
        }
    }
}
