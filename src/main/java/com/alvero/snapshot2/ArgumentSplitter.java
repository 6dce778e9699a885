/*
 * Base class that splits a parenthesised, comma-separated argument list into trimmed items and
 * passes each one to the subclass's add. Commas only separate items at nesting depth zero, so
 * commas inside generic angle brackets or array square brackets stay part of the current item.
 */
package com.alvero.snapshot2;

import com.alvero.util.Assertions;

public abstract class ArgumentSplitter {

    protected abstract void add(String arg);

    /**
     * The outer parentheses are skipped, not parsed. For example, "(Map<K, V>, int[])" yields
     * "Map<K, V>" and "int[]". "()" yields no calls. A trailing comma, as in "(a,)", yields only
     * "a".
     */
    public final void splitArgs(String arg) {
        if (!arg.startsWith("(")) {
            Assertions.fail();
        }
        if (!(arg.endsWith(")"))) {
            Assertions.fail();
        }

        // nesting depth of generic brackets and array brackets
        int k = 0;
        int m = 0;

        StringBuilder builder = new StringBuilder();

        int length = arg.length();
        for (int i = 1, len = length - 1; i < len; i++) {
            char ch = arg.charAt(i);
            if (ch == '<') {
                k++;
            }
            else if (ch == '>') {
                k--;
            }
            else if (ch == '[') {
                m++;
            }
            else if (ch == ']') {
                m--;
            }
            else if (ch == ',' && k == 0 && m == 0) {
                // Items are trimmed, so spaces after a comma are dropped. Two adjacent commas
                // still pass an empty string to add.
                String s = builder.toString().trim();
                add(s);
                builder.setLength(0);
                continue;
            }
            builder.append(ch);
        }

        if (builder.length() != 0) {
            String s = builder.toString().trim();
            add(s);
        }
    }
}
