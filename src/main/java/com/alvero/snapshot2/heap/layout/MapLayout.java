package com.alvero.snapshot2.heap.layout;

public class MapLayout {
}
