/*
 * Checks that Utils.dictsToTrie merges the words of the given dictionaries into one Trie that
 * finds them in text.
 */
package com.game.sdk.view.indexbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.ahocorasick.trie.Emit;
import org.ahocorasick.trie.Trie;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

public class UtilsTest {
    // words of all dicts (null ones skipped) make a Trie; no words -> null
    @Test
    public void dictsToTrie() {
        PinyinDict a = () -> new HashSet<>(Arrays.asList("重庆", "长沙"));
        PinyinDict b = () -> Collections.singleton("银行");
        // A null entry and a dictionary returning null are skipped, and parsing yields the three
        // words in text order.
        Trie t = Utils.dictsToTrie(Arrays.asList(a, null, () -> null, b));
        StringBuilder found = new StringBuilder();
        for (Emit e : t.parseText("长沙重庆银行")) {
            found.append(e.getKeyword());
        }
        assertEquals("长沙重庆银行", found.toString());
        assertNull(Utils.dictsToTrie(null));
        assertNull(Utils.dictsToTrie(Arrays.asList(null, () -> new HashSet<>())));
    }
}
