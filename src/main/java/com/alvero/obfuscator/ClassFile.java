package com.alvero.obfuscator;

public class ClassFile {
}
