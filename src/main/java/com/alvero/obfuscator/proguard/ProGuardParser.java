package com.alvero.obfuscator.proguard;

public class ProGuardParser {
}
