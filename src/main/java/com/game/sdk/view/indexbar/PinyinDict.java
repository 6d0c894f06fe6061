/*
 * Supplies a set of words through its one method, words.
 */
package com.game.sdk.view.indexbar;

import java.util.Set;

public interface PinyinDict {
    Set<String> words();
}
