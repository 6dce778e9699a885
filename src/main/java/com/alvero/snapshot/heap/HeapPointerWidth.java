package com.alvero.snapshot.heap;

public enum HeapPointerWidth {
}
