package com.alvero.snapshot;

public class SnapshotsPanel {
}
