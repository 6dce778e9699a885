/*
 * Holds seven named int constants between 1 and 9, with gaps.
 */
package com.alvero.snapshot2;

public interface Codes {
    int CODE_1 = 1;
    int CODE_2 = 2;
    int CODE_3 = 3;
    int CODE_5 = 5;
    int CODE_6 = 6;
    int CODE_8 = 8;
    int CODE_9 = 9;
}
