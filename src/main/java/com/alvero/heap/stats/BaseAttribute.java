package com.alvero.heap.stats;

public class BaseAttribute {
}
