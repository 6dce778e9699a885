/*
 * Renders a chart's name column and timeline view into a PNG file, either just the slice visible
 * in the viewport or the whole graph, optionally cut into horizontal strips stacked vertically
 * with a gap between them. showDialog gathers ImageOptions through a dialog and returns null when
 * it is cancelled. export then opens the file and hands the stream to writeImage, which sizes the
 * image, paints every strip and encodes the result. The dialog stores the wrap width as the
 * entered image width minus the name column width, which is the per-row graph width that
 * writeImage expects.
 */
package com.alvero.export;

import com.alvero.ak.ad.graph.Chart;
import com.alvero.ak.ad.graph.TimelineView;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.GridBagPanelBuilder;
import com.alvero.ui.ImageLimits;
import com.alvero.ui.ImageUtils;
import com.alvero.ui.PageDialog;
import com.alvero.ui.PanelBuilder;
import com.alvero.util.ProfilerException;
import com.alvero.util.Holder;
import com.alvero.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ImageExport {
    /**
     * Vertical pixel gap between wrapped rows; both the image height in writeImage and the size
     * preview in the dialog add it rows - 1 times.
     */
    private static final int ROW_GAP = 10;

    /**
     * Opens the target file, buffers it and delegates to writeImage; try-with-resources closes the
     * stream whether painting and encoding succeed or throw.
     */
    public static void export(final @NotNull Chart<?> chart,
                              final @NotNull File file,
                              final @NotNull ImageOptions options) throws IOException {
        if (chart == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (file == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        if (options == null) {
            throw new IllegalArgumentException("Parameter 3 must not be null");
        }
        try (OutputStream os = new BufferedOutputStream(new FileOutputStream(file))) {
            writeImage(chart, os, options);
        }
    }

    /**
     * Chooses the horizontal region to paint and the number of rows, passes the resulting size to
     * ImageLimits, then paints. With wrap false only the viewport's view rect is exported; with
     * wrap true and a width of 0, or a width not smaller than the graph, the whole graph goes into
     * one row.
     */
    private static void writeImage(final @NotNull Chart<?> chart,
                                   OutputStream os,
                                   final @NotNull ImageOptions options) throws IOException {
        if (chart == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (options == null) {
            throw new IllegalArgumentException("Parameter 3 must not be null");
        }
        JComponent nameBox = chart.getNameBox();
        Component view = chart.getViewport().getView();
        // A missing name box contributes zero width, so the image then holds only the graph.
        final int nbw = nameBox == null ? 0 : nameBox.getWidth();
        Dimension graphSize = view.getSize();
        final int rows;
        final int firstX; // in graph coordinates
        final int gw;
        if (options.wrap) {
            firstX = 0;
            // Example: a graph 2500 wide with options.width 1000 gives gw 1000 and rows 3; a width
            // of 3000 or 0 takes the single-row branch instead.
            if (options.width > 0 && options.width < graphSize.width) {
                gw = options.width;
                rows = rowsNeeded(graphSize.width, gw);
            } else {
                rows = 1;
                gw = graphSize.width;
            }
        } else {
            // In visible-part mode firstX is the viewport's left edge in graph coordinates, so
            // painting starts there rather than at 0.
            Rectangle r = chart.getViewport().getViewRect();
            firstX = r.x;
            gw = r.width;
            rows = 1;
        }
        // Height is rows graph heights plus rows - 1 gaps, e.g. height 300 and 3 rows give 300 * 3
        // + 10 * 2 = 920; checkSize receives exactly the dimensions allocated on the next line.
        ImageLimits.checkSize(nbw + gw, graphSize.height * rows + ROW_GAP * (rows - 1));
        BufferedImage im = ImageUtils.createArgbImage(nbw + gw, graphSize.height * rows + ROW_GAP * (rows - 1));

        final Graphics2D g = im.createGraphics();
        // The paint loop goes through invokeAndWait, so it has finished before g is disposed and
        // the image is encoded.
        SwingUtils.invokeAndWait(new Runnable() {
            public void run() {
                int fx = firstX;
                int fy = 0;
                // Each row paints the name box at the left, then a slice of the view; the clip
                // limits each paint to its own cell, and translating by nbw - fx places graph x =
                // fx at image x = nbw. Each translation is undone right after its paint so the
                // next row starts from the same base transform.
                for (int i = 0; i < rows; i++) {
                    if (nameBox != null) {
                        g.setClip(0, fy, nbw, graphSize.height);
                        g.translate(0, fy);
                        nameBox.paint(g);
                        g.translate(0, -fy);
                    }
                    g.setClip(nbw, fy, gw, graphSize.height);
                    g.translate(nbw - fx, fy);
                    view.paint(g);
                    g.translate(-nbw + fx, -fy);
                    // fx advances by options.width rather than gw; in wrapping mode the two are
                    // equal, and with a single row the advanced value is never used.
                    fx += options.width;
                    fy += graphSize.height + ROW_GAP;
                }
            }
        });
        g.dispose();
        ImageIO.write(im, "png", os);
    }

    /**
     * Ceiling division: total 2500 with perRow 1000 gives 2 + 1 = 3, while 2000 gives exactly 2.
     * perRow must be positive; both callers guarantee that.
     */
    private static int rowsNeeded(int total, int perRow) {
        return total / perRow + (total % perRow == 0 ? 0 : 1);
    }

    /**
     * Returns null when the dialog is not confirmed, otherwise the options that onOk stored.
     */
    @Nullable
    public static ImageOptions showDialog(final @NotNull Chart<?> chart) {
        if (chart == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        ImageOptionsDialog dlg = new ImageOptionsDialog(chart);
        if (!dlg.showDialog("Export to Image Options").isConfirmed()) {
            return null;
        }
        return dlg.result;
    }

    /**
     * wrap false means export only the visible part; with wrap true, a positive width is the graph
     * width per row excluding the name column, and 0 means one unwrapped row.
     */
    public static class ImageOptions {
        public final boolean wrap;
        public final int width;

        public ImageOptions(boolean wrap, int width) {
            this.wrap = wrap;
            this.width = width;
        }
    }

    /**
     * Offers three mutually exclusive choices, each labelled with its resulting pixel size:
     * visible part, wrap to a width, or the entire graph without wrapping. onOk turns the chosen
     * one into ImageOptions.
     */
    private static final class ImageOptionsDialog extends PageDialog {
        private final JRadioButton visiblePartButton;
        private final JRadioButton wrapButton;
        private final JRadioButton noWrapButton;
        private final @NotNull JTextField widthField;
        /**
         * Name box width, added to every size shown and subtracted from the entered width so that
         * ImageOptions.width counts graph pixels only.
         */
        private final int componentWidth;
        public @Nullable ImageOptions result;

        public ImageOptionsDialog(final @NotNull Chart<?> chart) {
            if (chart == null) {
                throw new IllegalArgumentException("Parameter 1 must not be null");
            }
            final PanelBuilder pb = new PanelBuilder();

            final JComponent nameBox = chart.getNameBox();
            componentWidth = nameBox == null ? 0 : nameBox.getWidth();
            final TimelineView graph = chart.getView();
            final int graphWidth = graph.getWidth();
            final int graphHeight = graph.getHeight();

            visiblePartButton = SwingUtils.createRadioButton("Export visible part ("
                    + formatSize(componentWidth + chart.getViewport().getViewRect().width, graphHeight) + ")");
            // Used as an indent so the width field and the size label line up under the radio
            // buttons' text.
            final int radioBtnWidth = SwingUtils.getRadioButtonWidth(visiblePartButton);
            pb.addComponent(visiblePartButton);
            pb.addGap();

            wrapButton = SwingUtils.createRadioButton("Export entire graph, wrap if too wide");
            pb.addComponent(wrapButton);

            GridBagPanelBuilder gbb = new GridBagPanelBuilder(2, 5);
            gbb.addText("Image width, pixels:");
            widthField = SwingUtils.createTextField(20);
            widthField.setText(Integer.toString(1000));
            gbb.addHorizontal(widthField);
            pb.setIndent(radioBtnWidth);
            pb.addComponent(gbb.createPanel());

            final JLabel resultSizeLabel = new JLabel();
            pb.setIndent(radioBtnWidth);
            pb.addComponent(resultSizeLabel);

            // Rebuilds the preview label; it runs once right away and again on each edit of the
            // width field. Example: name box 200, graph 2500 x 300, width 1000 gives
            // rowsNeeded(2500, 800) = 4 and "Graph will split to 4 rows, result image (1000 x
            // 1230)". Math.min caps the shown width when the whole graph is narrower than the
            // entered width.
            final Runnable updateWidthLabel = new Runnable() {
                public void run() {
                    Holder<String> error = new Holder<>();
                    int w = validateWidth(error);
                    if (error.hasValue()) {
                        resultSizeLabel.setText("Error: " + error.getValue());
                    } else {
                        int rows = rowsNeeded(graphWidth, w - componentWidth);
                        resultSizeLabel.setText((rows == 1 ? "Graph fits single row" : "Graph will split to " + rows + " rows")
                                + ", result image ("
                                + formatSize(Math.min(w, componentWidth + graphWidth), graphHeight * rows + ROW_GAP * (rows - 1)) + ")");
                    }
                }
            };
            updateWidthLabel.run();
            SwingUtils.onTextChange(widthField, updateWidthLabel);

            pb.addGap();

            noWrapButton = SwingUtils.createRadioButton("Export entire graph, no wrap ("
                    + formatSize(componentWidth + graphWidth, graphHeight) + ")");
            pb.addComponent(noWrapButton);

            final ButtonGroup bg = new ButtonGroup();
            bg.add(visiblePartButton);
            bg.add(wrapButton);
            bg.add(noWrapButton);
            visiblePartButton.setSelected(true);
            //noinspection Convert2Lambda
            ActionListener changeListener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    boolean enable = wrapButton.isSelected();
                    widthField.setEnabled(enable);
                }
            };
            visiblePartButton.addActionListener(changeListener);
            wrapButton.addActionListener(changeListener);
            noWrapButton.addActionListener(changeListener);

            add(pb, BorderLayout.CENTER);
        }

        /**
         * Formats a size such as "1000 x 1230".
         */
        private static @NotNull String formatSize(int w, int h) {
            String result = w + " x " + h;
            if (result == null) {
                throw new IllegalStateException("Method must not return null");
            }
            return result;
        }

        /**
         * Visible part maps to (false, 0), no wrap to (true, 0), which writeImage draws as one
         * full-width row, and wrap to (true, w - componentWidth). If no button is selected,
         * IllegalStateException is thrown.
         */
        @Override
        public void onOk() {
            if (visiblePartButton.isSelected()) {
                result = new ImageOptions(false, 0);
            } else if (wrapButton.isSelected()) {
                Holder<String> error = new Holder<>();
                int w = validateWidth(error);
                if (error.hasValue()) {
                    // An invalid width throws here, so super.onOk() is not reached.
                    throw new ProfilerException(error.getValue());
                }
                result = new ImageOptions(true, w - componentWidth);
            } else if (noWrapButton.isSelected()) {
                result = new ImageOptions(true, 0);
            } else {
                throw new IllegalStateException();
            }
            super.onOk();
        }

        /**
         * Returns the parsed width, or 0 with a message placed in error when the text is not an
         * integer or is below componentWidth + 100; callers test error, not the return value. The
         * minimum leaves at least 100 graph pixels per row, so rowsNeeded never gets a zero or
         * negative divisor.
         */
        int validateWidth(final @NotNull Holder<String> error) {
            if (error == null) {
                throw new IllegalArgumentException("Parameter 1 must not be null");
            }
            Integer iw = StringUtils.parseInteger(widthField.getText());
            if (iw == null) {
                error.setValue("Image width should be a number");
                return 0;
            }
            int w = iw;
            int tooSmall = componentWidth + 100;
            if (w < tooSmall) {
                error.setValue("The width should be at least " + tooSmall);
                return 0;
            }
            return w;
        }
    }
}
