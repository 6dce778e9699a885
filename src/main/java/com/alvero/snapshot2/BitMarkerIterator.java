/*
 * Walks the set bits of a BitMarker in ascending order over a half-open range [start, end). Both
 * bounds fall on word edges, except that start may be FIRST_INDEX and end may be the capacity.
 * Each advance call skips zero words, finds the next set bit, stores it in myValue and returns
 * true. Once the range is used up it returns false, and myValue becomes Integer.MIN_VALUE.
 */
package com.alvero.snapshot2;

import static com.alvero.snapshot2.BitMarker.FIRST_INDEX;

import org.jetbrains.annotations.NotNull;

public final class BitMarkerIterator {
    private final int markerCode;
    @NotNull private final BitMarker marker;

    private final int endWord;
    private int wordIndex;
    private int bitIndex;
    private int currentWord;
    private int myValue;

    BitMarkerIterator(@NotNull BitMarker marker) {
        this(marker, FIRST_INDEX, marker.getCapacity());

        if(marker == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    BitMarkerIterator(@NotNull BitMarker marker, int start, int end) {
        if(marker == null) throw new IllegalArgumentException("Parameter 1 must not be null");

        int capacity = marker.getCapacity();
        if(!(start >= FIRST_INDEX && start <= end && end <= capacity &&
            (start == FIRST_INDEX || start % 32 == 0) &&
            (end == capacity || end % 32 == 0)))
        {
            throw new IllegalArgumentException("bad indices: start=" + start + " end=" + end + " capacity=" + capacity);
        }

        this.marker = marker;
        markerCode = marker.markerCode;

        // bitIndex 32 forces the first advance to load a word, and wordIndex starts one word
        // early: start 1 gives -1, so scanning begins at word 0, bit 0, relying on BitMarker
        // keeping bit 0 clear.
        bitIndex = 32;
        wordIndex = start / 32 - 1;
        // When end is the capacity, the partial last word is included, relying on its tail bits
        // being clear.
        endWord = end == capacity ? this.marker.words.length : end / 32;

        clearCurrent();
    }

    public final boolean advance() {
        int bitIndex = this.bitIndex;
        int wordIndex = this.wordIndex;
        int currentWord = this.currentWord;
        while(true) // bitIndex != 32
        {
            if(bitIndex == 32) {
                do {
                    wordIndex++;
                    if(wordIndex == endWord) {
                        this.bitIndex = bitIndex;
                        // Stored as endWord - 1 with bitIndex 32, so later calls step to endWord
                        // again and keep returning false.
                        this.wordIndex = wordIndex - 1;
                        this.currentWord = 0;

                        clearCurrent();
                        return false;
                    }
                    currentWord = marker.words[wordIndex];
                } while(currentWord == 0); // continue to next
                bitIndex = 0;
            }

            // currentWord != 0

            while(true)
            {
                if((currentWord & 1 << bitIndex) != 0) {
                    break;
                }
                bitIndex++;
                if(bitIndex == 32) { // cannot use goto
                    break;
                }
            }
            if(bitIndex != 32) {
                break;
            }
        }

        // Word 1 with bit 5 set gives 32 + 5 = 37; bitIndex + 1 is saved so the next call resumes
        // after this bit.
        myValue = (wordIndex << 5) + bitIndex;
        this.bitIndex = bitIndex + 1;
        this.wordIndex = wordIndex;
        this.currentWord = currentWord;

        return true;
    }

    private void clearCurrent() { myValue = VALUE_END; }

    private static final int VALUE_END = Integer.MIN_VALUE;

    public final int getMyValue() { return myValue; }
}
