package com.alvero.snapshot;

public class IndexedItem {
}
