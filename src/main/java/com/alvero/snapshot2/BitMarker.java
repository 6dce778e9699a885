/*
 * Keeps a fixed-capacity set of integer indices as bits packed into 32-bit words, with valid
 * indices running from FIRST_INDEX to capacity minus one. Bit 0 and the unused bits past capacity
 * stay clear, because mutators reject out-of-range indices and the word-wide operations end with
 * normalizeTail. cachedCount holds the number of set bits, or -1 when unknown, and countSet
 * recomputes it lazily. Operations between two markers need the same identifier and capacity, and
 * BitMarkerIterator walks the set bits in ascending order.
 */
package com.alvero.snapshot2;

import com.alvero.util.Assertions;

import java.util.Arrays;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class BitMarker {

    public static final boolean VERBOSE = false;

    /**
     * Marker's first bit has index 1.
     */
    public static final int FIRST_INDEX = 1;

    /**
     * Number of set bits, or -1 when stale; every mutation writes -1 (clear writes 0), and
     * countSet fills it back in.
     */
    protected int cachedCount;

    @NotNull  private final String identifier;

    private final int capacity;

    /**
     * Code that writes these words directly must then call invalidate, or invalidateAndTrim if it
     * may touch bit 0 or the tail, because countSet and clear trust a non-negative cachedCount.
     */
    public final int[] words;

    int markerCode; // "package-private"

    public BitMarker(@NotNull String identifier, int capacity) {
        if(identifier == null) throw new IllegalArgumentException("Parameter 1 must not be null");

        if(capacity < 0) Assertions.fail();

        cachedCount = 0;

        this.identifier = identifier;
        this.capacity = capacity;

        // Word count is capacity divided by 32, rounded up: capacity 70 gives 2 full words plus a
        // remainder of 6, so 3 words, with bits 70 to 95 unused.
        int words = capacity / 32;

        if(capacity % 32 > 0) {
            words++;
        }

        this.words = new int[words];
    }

    public final int getCapacity() {
        return capacity;
    }

    public final int countSet() {
        if (cachedCount < 0) {
            int count = 0;
            for (int word : words) {
                count += Integer.bitCount(word);
            }
            cachedCount = count;
        }
        return cachedCount;
    }

    public final boolean isEmpty() {
        return countSet() == 0;
    }

    /**
     * @throws IllegalStateException if marker is not empty
     */
    public void assertEmpty() {
        if(!isEmpty()) {
            throw new IllegalStateException("marker is not empty");
        }
    }

    /**
     * @throws IllegalStateException if marker is empty
     */
    public void assertNotEmpty() {
        if(isEmpty()) {
            throw new IllegalStateException("marker is empty");
        }
    }

    public final boolean isFull() {
        // Index 0 is never usable, so a marker holds at most capacity minus FIRST_INDEX bits:
        // capacity 10 is full when indices 1 to 9 are all set.
        return countSet() == getCapacity() - FIRST_INDEX;
    }

    public final boolean isSet(int index) {
        if(!(index >= FIRST_INDEX && index < capacity)) {
            throw new IllegalArgumentException("wrong index: " + index + " capacity: " + capacity);
        }
        // Shifting the index right by 5 picks the word, and its low 5 bits pick the bit; shift
        // binds tighter than the mask, so index 37 tests bit 5 of word 1.
        return (words[index >> 5] & 1 << (index & 31)) != 0;
    }

    /**
     * @return {@code false} if <code>index</code> is invalid (e.g. it is equal to <code>0</code>), otherwise same
     *     as {@link #isSet}
     */
    public final boolean isSetSafe(int index) {
        if(!(index >= FIRST_INDEX && index < capacity)) {
            return false;
        }
        return (words[index >> 5] & 1 << (index & 31)) != 0;
    }

    public final void mark(int index) {
        if(!(index >= FIRST_INDEX && index < capacity)) {
            throw new IllegalArgumentException("wrong index: " + index + " capacity: " + capacity);
        }
        cachedCount = -1;
        words[index >> 5] |= 1 << (index & 31);
    }

    /**
     * Only 0 is skipped; negative or too-large indices still reach mark and throw.
     */
    public final void markIfNonZero(int index) {
        if(index != 0) {
            mark(index);
        }
    }

    public final void markAll(@NotNull int[] indices) {
        if(indices == null) throw new IllegalArgumentException("Parameter 1 must not be null");

        // An invalid index throws partway through, leaving the indices before it marked.
        for(int index : indices) {
            mark(index);
        }
    }

    public final void markPrefix(@NotNull int[] indices, int numberOfValuesToMark) {
        if(indices == null) throw new IllegalArgumentException("Parameter 1 must not be null");

        // Marks indices[0] to indices[numberOfValuesToMark - 1]. A count larger than the array
        // throws ArrayIndexOutOfBoundsException after the entries that fit are marked, and a zero
        // or negative count marks nothing.
        for(int i = 0; i < numberOfValuesToMark; i++) {
            mark(indices[i]);
        }
    }
    public final void markAllNonZero(@NotNull int[] indices) {
        if(indices == null) throw new IllegalArgumentException("Parameter 1 must not be null");

        for(int index : indices) {
            markIfNonZero(index);
        }
    }

    public final void unmark(int index) {
        if(!(index >= FIRST_INDEX && index < capacity)) {
            throw new IllegalArgumentException("wrong index: " + index);
        }
        cachedCount = -1;
        clearBit(index);
    }

    private void clearBit(int index) {
        words[index >> 5] &= ~(1 << (index & 31));
    }

    public final void clear() {
        // Skips the fill when the cached count already says empty, which holds only if any direct
        // writes to words were followed by invalidate.
        if (cachedCount == 0) {
            return;
        }
        cachedCount = 0;
        Arrays.fill(words, 0);
    }

    public final void reset() {
        // Clearing and then inverting sets every valid bit: with capacity 5, indices 1 to 4 are
        // set and countSet gives 4, since normalizeTail drops bit 0 and the tail.
        clear();
        invert();
    }

    public final void intersect(@NotNull BitMarker other) {
        if(other == null) throw new IllegalArgumentException("Parameter 1 must not be null");

        if(other == this) {
            return;
        }

        checkCompatible(other);
        // Compatibility is checked before this shortcut, so a mismatched marker throws even when
        // this one is known to be empty; an empty marker stays empty under intersection.
        if(cachedCount == 0) {
            return;
        }

        cachedCount = -1;

        for(int i = 0; i < words.length; i++) {
            words[i] &= other.words[i];
        }
    }

    public final void union(@NotNull BitMarker other) {
        if(other == null) throw new IllegalArgumentException("Parameter 1 must not be null");

        if(other == this) {
            return;
        }

        checkCompatible(other);

        cachedCount = -1;

        for(int i = 0; i < words.length; i++) {
            words[i] |= other.words[i];
        }
    }

    public final void subtract(@NotNull BitMarker other) {
        if(other == null) throw new IllegalArgumentException("Parameter 1 must not be null");

        // There is no shortcut for the marker itself here, so subtracting a marker from itself
        // clears every bit.
        checkCompatible(other);

        cachedCount = -1;

        for(int i = 0; i < words.length; i++) {
            words[i] &= ~other.words[i];
        }

        normalizeTail();
    }

    public final void invert() {
        cachedCount = -1;

        for(int i = 0; i < words.length; i++) {
            words[i] = ~words[i];
        }

        normalizeTail();
    }

    public final void setToComplementOf(@NotNull BitMarker other) {
        if(other == null) throw new IllegalArgumentException("Parameter 1 must not be null");

        checkCompatible(other);
        cachedCount = -1;

        for(int i = 0; i < words.length; i++) {
            words[i] = ~other.words[i];
        }

        normalizeTail();
    }

    /**
     * @throws IllegalArgumentException if <code>other</code> has different '{@link #getIdentifier}' or different
     * '{@link #getCapacity}'
     */
    public final void copyFrom(@NotNull BitMarker other) {
        if(other == null) throw new IllegalArgumentException("Parameter 1 must not be null");

        if(other == this) {
            return;
        }

        checkCompatible(other);
        System.arraycopy(other.words, 0, words, 0, words.length);
        // The cached count comes along with the words, so a stale -1 on the source stays stale
        // here.
        cachedCount = other.cachedCount;
    }

    private void normalizeTail() {
        // With FIRST_INDEX at 1 this clears only bit 0; the next loop clears from capacity to the
        // end of the last word, for example bits 70 to 95 for capacity 70.
        for(int i = 0; i < FIRST_INDEX; i++) { // "zero" fake element
            clearBit(i);
        }
        for(int i = capacity; i < words.length * 32; i++) {
            clearBit(i);
        }
    }

    public final BitMarkerIterator iterator() { return new BitMarkerIterator(this); }


    /**
     * @return   the lowest set index, or {@link BitMarkerIterator#VALUE_END} if all bits are zero
     */
    public final int first() {
        BitMarkerIterator i = iterator();
        i.advance();
        return i.getMyValue();
    }

    @NotNull
    public final String getIdentifier() { return identifier; }

    public final void invalidate() {
        cachedCount = -1;
    }

    public final void invalidateAndTrim() {
        invalidate();
        normalizeTail();
    }

    public final int[] toArray() {
        // The array is sized from countSet, so the iterator must yield exactly that many values;
        // they come out in ascending order.
        int[] array = new int[countSet()];
        int index = 0;
        BitMarkerIterator iterator = iterator();
        while (iterator.advance()) {
            array[index++] = iterator.getMyValue();
        }
        return array;
    }

    private void checkCompatible(@NotNull BitMarker other) {
        if(other == null) throw new IllegalArgumentException("Parameter 1 must not be null");

        if(!Objects.equals(other.identifier, identifier)) {
            throw new IllegalArgumentException("other marker's identifier (" + other.identifier + ") differs from " +
                "this marker's identifier (" + identifier + ")");
        }
        if(other.capacity != capacity) {
            throw new IllegalArgumentException("other marker's capacity (" + other.capacity + ") differs from " +
                "this marker's capacity (" + capacity + ")");
        }
    }

    @Override
    public final boolean equals(Object o) {
        if(this == o) return true;
        if(!(o instanceof BitMarker)) return false;

        BitMarker that = (BitMarker) o;

        if(capacity != that.capacity) return false;
        if(!identifier.equals(that.identifier)) return false;

        if(!Arrays.equals(words, that.words)) return false;

        return true;
    }

    @Override
    public final int hashCode() {
        // The hash uses only identifier and capacity, so it stays fixed while bits change, and
        // equal markers, which share both, still hash alike.
        int result = identifier.hashCode();
        result = 29 * result + capacity;
        return result;
    }

    @NotNull
    public static String generateStandaloneId() {
        return "standalone_marker_" + System.currentTimeMillis() + "_" + new Object().hashCode();
    }
}
