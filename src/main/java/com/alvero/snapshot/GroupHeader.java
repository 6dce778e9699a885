package com.alvero.snapshot;

public class GroupHeader {
}
