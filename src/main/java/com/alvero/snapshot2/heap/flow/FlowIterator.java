package com.alvero.snapshot2.heap.flow;

public class FlowIterator {
}
