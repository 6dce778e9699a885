package com.alvero.obfuscator.retroguard;

public class RetroGuardParser {
}
