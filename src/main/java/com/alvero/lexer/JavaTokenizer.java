/*
 * Reads a whole character stream into memory and walks it as a chain of adjacent tokens, each a
 * [start, end) range with a kind constant. The constructor scans the first token, so nextToken,
 * getStartPosition and getEndPosition are valid right away. Each advance starts the next token at
 * the previous end and scans again. scan tries its cases in a fixed order, so comments are matched
 * before operators and quotes before identifiers.
 */
package com.alvero.lexer;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Splits Java-like text into tokens that cover every character, whitespace included. nextToken
 * gives the kind of the current token (negative at the end) and advance moves to the next one.
 * Markup comments ("&lt;!-- --&gt;") count as block comments, so XML files can be scanned too.
 */
public final class JavaTokenizer {
  public static final int END = -1;
  public static final int WHITESPACE = 0;
  public static final int IDENTIFIER = 1;
  public static final int OPERATOR = 2;
  public static final int SEPARATOR = 3;
  public static final int KEYWORD = 4;
  public static final int PRIMITIVE_TYPE = 5;
  public static final int STRING = 6;
  public static final int CHARACTER = 7;
  public static final int NUMBER = 8;
  public static final int ANNOTATION = 9;
  public static final int LITERAL = 10;
  public static final int LINE_COMMENT = 12;
  public static final int BLOCK_COMMENT = 13;
  public static final int DOC_COMMENT = 14;
  public static final int ERROR = 15;

  /**
   * The words var, record and yield are reported as keywords wherever they appear.
   */
  private static final Set<String> KEYWORDS = Set.of(
    "abstract", "assert", "break", "case", "catch", "class", "const", "continue", "default", "do", "else", "enum",
    "extends", "final", "finally", "for", "goto", "if", "implements", "import", "instanceof", "interface", "native",
    "new", "package", "private", "protected", "public", "return", "static", "strictfp", "super", "switch",
    "synchronized", "this", "throw", "throws", "transient", "try", "volatile", "while", "var", "record", "yield");
  private static final Set<String> PRIMITIVES = Set.of("boolean", "byte", "char", "double", "float", "int", "long", "short", "void");
  private static final Set<String> LITERALS = Set.of("true", "false", "null");

  @NotNull private final char[] text;
  private int start;
  private int end;
  private int kind;

  public JavaTokenizer(@NotNull Reader reader) {
    StringBuilder sb = new StringBuilder();
    char[] buffer = new char[8192];
    // The reader is closed when reading ends, and a read failure is rethrown as
    // UncheckedIOException.
    try (Reader r = reader) {
      for (int n; (n = r.read(buffer)) > 0; ) sb.append(buffer, 0, n);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    text = sb.toString().toCharArray();
    scan();
  }

  public int nextToken() {
    return kind;
  }

  public int getOffset() {
    return start;
  }

  public int getStartPosition() {
    return start;
  }

  public int getEndPosition() {
    return end;
  }

  public void advance() {
    // Once at END the position stays put, so further calls keep returning END.
    if (kind == END) return;
    start = end;
    scan();
  }

  private char at(int i) {
    // Past the end this returns '\0', which no case accepts, so one-character lookahead needs no
    // bounds check.
    return i < text.length ? text[i] : '\0';
  }

  private boolean startsWith(int i, @NotNull String s) {
    if (i + s.length() > text.length) return false;
    for (int j = 0; j < s.length(); j++) if (text[i + j] != s.charAt(j)) return false;
    return true;
  }

  private void scan() {
    int i = start;
    // END is an empty token at the text length, with start equal to end.
    if (i >= text.length) {
      end = start;
      kind = END;
      return;
    }
    char c = text[i];
    if (Character.isWhitespace(c)) {
      while (i < text.length && Character.isWhitespace(text[i])) i++;
      finish(i, WHITESPACE);
    } else if (startsWith(i, "//")) {
      while (i < text.length && text[i] != '\n') i++;
      finish(i, LINE_COMMENT);
    } else if (startsWith(i, "/*")) {
      int close = indexOf("*/", i + 2);
      finish(close < 0 ? text.length : close + 2, close < 0 ? ERROR : startsWith(i, "/**") && !startsWith(i, "/**/") ? DOC_COMMENT : BLOCK_COMMENT);
    } else if (startsWith(i, "<!--")) {
      int close = indexOf("-->", i + 4);
      finish(close < 0 ? text.length : close + 3, close < 0 ? ERROR : BLOCK_COMMENT);
    } else if (c == '"' || c == '\'') {
      i++;
      while (i < text.length && text[i] != c && text[i] != '\n') {
        // A backslash skips the character after it, so an escaped quote does not close the
        // literal. A newline ends an unclosed literal just before the newline.
        if (text[i] == '\\') i++;
        i++;
      }
      boolean closed = i < text.length && text[i] == c;
      // Math.min keeps end inside the text when a trailing backslash pushed i past it. For the
      // three characters quote, a, backslash, i ends at 4 and the ERROR token ends at 3.
      finish(closed ? i + 1 : Math.min(i, text.length), closed ? (c == '"' ? STRING : CHARACTER) : ERROR);
    } else if (Character.isDigit(c) || (c == '.' && Character.isDigit(at(i + 1)))) {
      while (i < text.length && (Character.isLetterOrDigit(text[i]) || text[i] == '.' || text[i] == '_')) i++;
      // Letters, digits, dots and underscores are taken together, so 0x1F, 1_000L and 1.5e3 each
      // form one NUMBER. A sign stops the run, so 1e-5 yields three tokens.
      finish(i, NUMBER);
    } else if (c == '@' && Character.isJavaIdentifierStart(at(i + 1))) {
      i++;
      while (i < text.length && (Character.isJavaIdentifierPart(text[i]) || text[i] == '.')) i++;
      // Dots are included so that a qualified annotation is one token; a lone @ falls through to
      // SEPARATOR.
      finish(i, ANNOTATION);
    } else if (Character.isJavaIdentifierStart(c)) {
      while (i < text.length && Character.isJavaIdentifierPart(text[i])) i++;
      String word = new String(text, start, i - start);
      // Keywords are checked first, then primitives, then literals; a word in none of the sets is
      // an IDENTIFIER.
      finish(i, KEYWORDS.contains(word) ? KEYWORD : PRIMITIVES.contains(word) ? PRIMITIVE_TYPE : LITERALS.contains(word) ? LITERAL : IDENTIFIER);
    } else if ("(){}[];,.@".indexOf(c) >= 0) {
      finish(i + 1, SEPARATOR);
    } else {
      // Any other character is a one-character OPERATOR, so "==" yields two tokens.
      finish(i + 1, OPERATOR);
    }
  }

  private int indexOf(@NotNull String s, int from) {
    // Returns the first match at or after from, or -1 when none fits before the end.
    for (int i = from; i + s.length() <= text.length; i++) {
      if (startsWith(i, s)) return i;
    }
    return -1;
  }

  private void finish(int end, int kind) {
    this.end = end;
    this.kind = kind;
  }
}
