package com.alvero.snapshot.heap;

public class NativeGroup {
}
