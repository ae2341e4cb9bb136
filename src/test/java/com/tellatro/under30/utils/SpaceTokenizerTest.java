/*
 * Checks SpaceTokenizer on text with a double space. A token starts just after a space and ends at
 * the next space or at the end of the text. `terminateToken` adds one space unless the text
 * already ends with one.
 */
package com.tellatro.under30.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SpaceTokenizerTest {

    @Test
    public void tokensAreTheWordsBetweenSpaces() {
        SpaceTokenizer tokenizer = new SpaceTokenizer();
        String text = "art  music film";

        // Position 8 is inside "music", which starts at index 5 after the two spaces. From 5, the
        // token ends at the space at index 10.
        assertEquals(5, tokenizer.findTokenStart(text, 8));
        assertEquals(10, tokenizer.findTokenEnd(text, 5));
        assertEquals(0, tokenizer.findTokenStart(text, 2));
        // "film" has no space after it, so its end is the text length, 15.
        assertEquals(15, tokenizer.findTokenEnd(text, 11));
        assertEquals("music ", tokenizer.terminateToken("music").toString());
        assertEquals("music ", tokenizer.terminateToken("music ").toString());
    }
}
