package com.alvozo.serverapi;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the file names that match a pattern in which '*' stands for any
 * run of characters (none included); other characters match themselves.
 */
public class MarkupFilenameFilter implements FilenameFilter {

    String pattern;

    public MarkupFilenameFilter(String pattern) {
        this.pattern = pattern;
    }

    public boolean accept(File dir, String name) {
        return matches(pattern, 0, name, 0);
    }

    static boolean matches(String pattern, int p, String name, int n) {
        while (p < pattern.length()) {
            char c = pattern.charAt(p);
            if (c == '*') {
                for (int i = n; i <= name.length(); i++) {
                    if (matches(pattern, p + 1, name, i))
                        return true;
                }
                return false;
            }
            if (n >= name.length() || name.charAt(n) != c)
                return false;
            p++;
            n++;
        }
        return n == name.length();
    }
}
