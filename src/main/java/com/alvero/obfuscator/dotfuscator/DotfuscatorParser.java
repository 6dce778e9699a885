package com.alvero.obfuscator.dotfuscator;

public class DotfuscatorParser {
}
