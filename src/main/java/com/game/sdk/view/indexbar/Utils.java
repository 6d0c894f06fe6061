/*
 * Merges the word lists of several PinyinDict objects into one sorted, de-duplicated TreeSet and
 * builds an Aho-Corasick Trie from those words for keyword matching.
 */
package com.game.sdk.view.indexbar;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.ahocorasick.trie.Trie;

final class Utils {

    private Utils() {
    }

    /**
     * 将多个字典转换为trie树
     */
    static Trie dictsToTrie(List<PinyinDict> dicts) {
        Set<String> words = new TreeSet<>();
        Trie.TrieBuilder builder = Trie.builder();
        if (dicts != null) {
            for (PinyinDict dict : dicts) {
                if (dict == null || dict.words() == null) {
                    continue;
                }
                words.addAll(dict.words());
            }
            // Returns null instead of an empty trie when the list is null or no dictionary
            // contributes a word, so callers must check for null.
            if (words.size() > 0) {
                for (String word : words) {
                    builder.addKeyword(word);
                }
                return builder.build();
            } else {
                return null;
            }
        } else {
            return null;
        }
    }
}
