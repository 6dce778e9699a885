package com.alvero.obfuscator;

public class ClassName {
}
