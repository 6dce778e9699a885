package com.alvero.snapshot.heap.analysis;

public class MapAnalysis {
}
