package com.renvozo.nativecrashreport.keyword;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Finds key words in a text (a crash's stack): the words are kept as a tree of characters, and
 * the text is walked from each of its characters. Match type 1 takes the shortest word that
 * matches at a place, any other type the longest.
 */
public class KeyWordFilter {
    private static final String END = "isEnd";

    private final Map<Object, Object> words = new HashMap<>();

    @SuppressWarnings("unchecked")
    public synchronized void addKeyWord(String[] keyWords) {
        if (keyWords == null) {
            return;
        }
        for (String word : keyWords) {
            if (word == null || word.isEmpty()) {
                continue;
            }
            Map<Object, Object> node = words;
            for (int i = 0; i < word.length(); i++) {
                Character c = word.charAt(i);
                Map<Object, Object> next = (Map<Object, Object>) node.get(c);
                if (next == null) {
                    next = new HashMap<>();
                    node.put(c, next);
                }
                node = next;
            }
            node.put(END, Boolean.TRUE);
        }
    }

    public synchronized Set<String> getSensitiveWord(String text, int matchType) {
        Set<String> found = new HashSet<>();
        for (int i = 0; i < text.length(); i++) {
            int length = matchLength(text, i, matchType);
            if (length > 0) {
                found.add(text.substring(i, i + length));
                i += length - 1;
            }
        }
        return found;
    }

    @SuppressWarnings("unchecked")
    private int matchLength(String text, int start, int matchType) {
        Map<Object, Object> node = words;
        int matched = 0;
        for (int i = start; i < text.length(); i++) {
            node = (Map<Object, Object>) node.get(text.charAt(i));
            if (node == null) {
                break;
            }
            if (node.containsKey(END)) {
                matched = i - start + 1;
                if (matchType == 1) {
                    break;
                }
            }
        }
        return matched;
    }
}
