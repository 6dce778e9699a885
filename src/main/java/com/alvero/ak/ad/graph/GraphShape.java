/*
 * A Shape holding y pixel values for consecutive points of a timeline view, starting at an offset
 * point index. Its path iterator turns them into a polyline whose x comes from the view's pixel
 * offset for offset plus position. Callers reset it with setOffset, append y values with add, and
 * may cut it back with trimTo. Only path iteration works; the bounds and hit-test methods throw
 * UnsupportedOperationException.
 */
package com.alvero.ak.ad.graph;

import com.alvero.collections.primitive.IntList;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class GraphShape implements Shape {

    @NotNull
    private final TimelineView<?> series;

    @NotNull
    private final IntList values;

    /**
     * Point index of the first stored value in the view; setOffset also clears the values, so each
     * new run starts empty.
     */
    private int offset;

    public GraphShape(@NotNull TimelineView<?> series) {
        this.values = new IntList(128);
        this.series = series;
    }

    public final void setOffset(int start) {
        this.offset = start;
        values.clear();
    }

    public final int size() {
        return values.size();
    }

    public final int getValue(int index) {
        return values.get(index);
    }

    /**
     * Maps a stored position to the view's point index, e.g. offset 40 and position 3 gives 43.
     */
    public final int shiftIndex(int i) {
        return offset + i;
    }

    /**
     * Appends the y of the next point.
     */
    public final void add(int y) {
        values.add(y);
    }

    public final void trimTo(int size) {
        values.setSize(size);
    }

    @Override
    public Rectangle getBounds() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Rectangle2D getBounds2D() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean contains(double x, double y) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean contains(Point2D p) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean intersects(double x, double y, double w, double h) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean intersects(Rectangle2D r) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean contains(double x, double y, double w, double h) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean contains(Rectangle2D r) {
        throw new UnsupportedOperationException();
    }

    @Override
    public PathIterator getPathIterator(@Nullable AffineTransform transform) {
        return new SeriesPathIterator(transform);
    }

    /**
     * Flatness is ignored because the path has only straight segments.
     */
    @Override
    public PathIterator getPathIterator(@Nullable AffineTransform transform, double flatness) {
        return getPathIterator(transform);
    }

    private class SeriesPathIterator implements PathIterator {

        /**
         * Scratch array reused by the float overload for every call.
         */
        private final double[] coords = new double[2];

        @Nullable
        private final AffineTransform transform;

        private int myIndex;

        private SeriesPathIterator(@Nullable AffineTransform transform) {
            this.transform = transform;
        }

        @Override
        public int getWindingRule() {
            return WIND_NON_ZERO;
        }

        @Override
        public boolean isDone() {
            // Reads the live value count, so adds or trims during iteration change where it stops.
            return myIndex >= values.size();
        }

        @Override
        public void next() {
            myIndex++;
        }

        @Override
        public int currentSegment(@NotNull float[] coords) {
            double[] scCoords = this.coords;
            int segType = currentSegment(scCoords);
            coords[0] = (float)scCoords[0];
            coords[1] = (float)scCoords[1];
            return segType;
        }

        /**
         * The first point starts the path with MOVETO and each later one adds a LINETO. The
         * transform, if any, is applied to this one point in place.
         */
        @Override
        public int currentSegment(double[] coords) {
            coords[0] = series.getPixelOffset(offset + myIndex);
            coords[1] = values.get(myIndex);
            int segmentType = myIndex == 0 ? SEG_MOVETO : SEG_LINETO;
            if (transform != null) {
                transform.transform(coords, 0, coords, 0, 1);
            }
            return segmentType;
        }
    }
}
