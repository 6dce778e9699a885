package com.alvero.obfuscator.mcp;

public class McpParser {
}
