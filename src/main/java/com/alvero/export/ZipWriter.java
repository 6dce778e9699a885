package com.alvero.export;

public class ZipWriter {
}
