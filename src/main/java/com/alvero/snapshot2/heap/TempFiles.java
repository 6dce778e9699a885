package com.alvero.snapshot2.heap;

public class TempFiles {
}
