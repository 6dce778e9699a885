package com.alvero.snapshot;

public class MarkSet {
}
