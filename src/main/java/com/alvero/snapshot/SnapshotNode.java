package com.alvero.snapshot;

public class SnapshotNode {
}
