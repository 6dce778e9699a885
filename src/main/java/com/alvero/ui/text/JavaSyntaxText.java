/*
 * Shows Java source in a styled text pane with simple highlighting. Whenever the base class
 * reports new text, the whole document is first reset to the plain style. The text, with carriage
 * returns removed, is then tokenized, and each token of a listed kind gets one of five styles. The
 * styles are created once, in the constructor, within the base class's shared StyleContext.
 */
package com.alvero.ui.text;

import com.alvero.ui.ColorPair;

import java.awt.Color;
import java.io.CharArrayReader;

import javax.swing.UIManager;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;

import com.alvero.lexer.JavaTokenizer;

public final class JavaSyntaxText extends StyledTextBase {

    private final Style plainStyle;

    private final Style keywordStyle;

    private final Style typeStyle;

    private final Style stringStyle;

    private final Style commentStyle;

    private final Style errorStyle;

    public JavaSyntaxText() {

        // Plain text follows the look and feel's text area foreground, which also serves as the
        // second colour of each ColorPair below.
        final Color plainColor = UIManager.getColor("TextArea.foreground");

        // Each style is created with no name and no parent, so only the calls that follow define
        // it.
        plainStyle = styleContext.addStyle(null, null);
        StyleConstants.setForeground(plainStyle, plainColor);

        keywordStyle = styleContext.addStyle(null, null);
        StyleConstants.setBold(keywordStyle, true);
        StyleConstants.setForeground(keywordStyle, new ColorPair(new Color(0, 0, 128), plainColor));

        typeStyle = styleContext.addStyle(null, null);
        StyleConstants.setBold(typeStyle, true);
        StyleConstants.setForeground(typeStyle, new ColorPair(Color.BLUE, plainColor));

        stringStyle = styleContext.addStyle(null, null);
        StyleConstants.setBold(stringStyle, true);
        // Strings use one fixed colour rather than a ColorPair.
        StyleConstants.setForeground(stringStyle, new Color(0, 128, 0));

        commentStyle = styleContext.addStyle(null, null);
        StyleConstants.setBold(commentStyle, false);
        StyleConstants.setItalic(commentStyle, true);
        StyleConstants.setForeground(commentStyle, Color.LIGHT_GRAY);

        errorStyle = styleContext.addStyle(null, null);
        StyleConstants.setBold(errorStyle, false);
        StyleConstants.setItalic(errorStyle, true);
        StyleConstants.setForeground(errorStyle, Color.RED);

    }

    /**
     * Returns the same array when it holds no carriage return, and otherwise a shorter copy. For
     * example, "a\r\nb" of 4 chars becomes "a\nb" of 3 chars.
     */
    private static char[] stripCarriageReturns(char[] source) {

        int crCount = 0;

        for (char c : source) {
            if (c == '\r') {
                crCount++;
            }
        }

        if (crCount == 0) {
            return source;
        }

        char[] destination = new char[source.length - crCount];

        int index = 0;
        for (char c : source) {
            if (c != '\r') {
                destination[index++] = c;
            }
        }

        return destination;
    }

    @Override
    protected void onTextChanged() {

        final String text = textComponent.getText();

        // Replacing the attributes over the whole document clears the styles of the previous text,
        // so tokens matched by no case below stay plain.
        document.setCharacterAttributes(0, document.getLength(), plainStyle, true);

        // The tokenizer reads this stripped copy, and the offsets it reports are applied to the
        // document unchanged.
        final JavaTokenizer tokenizer = new JavaTokenizer(new CharArrayReader(stripCarriageReturns(text.toCharArray())));
        int token;

        // Apply a style to each token according to its kind
        while ((token = tokenizer.nextToken()) >= 0) {
            final int tokenOffset = tokenizer.getOffset();
            // The length is end position minus start position, while the start offset comes
            // separately from getOffset.
            final int tokenLength = tokenizer.getEndPosition() - tokenizer.getStartPosition();

            // Token kinds not listed here keep the plain style.
            switch (token) {
                case 6:
                case 7:
                case 8:
                    document.setCharacterAttributes(tokenOffset, tokenLength, stringStyle, true);
                    break;

                case 4:
                    document.setCharacterAttributes(tokenOffset, tokenLength, keywordStyle, true);
                    break;
                case 9:
                case 5:
                    document.setCharacterAttributes(tokenOffset, tokenLength, typeStyle, true);
                    break;

                case 12:
                case 13:
                case 14:
                    document.setCharacterAttributes(tokenOffset, tokenLength, commentStyle, true);
                    break;

                case 15:
                    document.setCharacterAttributes(tokenOffset, tokenLength, errorStyle, true);
                    break;
            }

            tokenizer.advance();
        }
    }
}
