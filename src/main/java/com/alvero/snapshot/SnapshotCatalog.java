package com.alvero.snapshot;

public class SnapshotCatalog {
}
