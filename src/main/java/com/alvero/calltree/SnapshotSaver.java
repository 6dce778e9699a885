package com.alvero.calltree;

public class SnapshotSaver {
}
