package com.alvero.snapshot2.heap.render;

public class ColumnRenderer {
}
