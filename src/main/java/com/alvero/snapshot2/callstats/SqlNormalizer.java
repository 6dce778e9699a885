package com.alvero.snapshot2.callstats;

public class SqlNormalizer {
}
