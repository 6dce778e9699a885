package com.alvero.snapshot.heap.analysis;

public class EntryIterator {
}
