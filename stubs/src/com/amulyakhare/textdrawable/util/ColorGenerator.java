// Stand-in for the colour picker of the round-letter avatar library (no registry here serves it), under
// the name the app calls, ColorGenerator: getColor(key) gives one colour of a fixed list, always the same for the same key.
package com.amulyakhare.textdrawable.util;

public final class ColorGenerator {
    private static final int[] COLORS = {0xffe57373, 0xfff06292, 0xffba68c8, 0xff9575cd, 0xff7986cb, 0xff64b5f6,
            0xff4db6ac, 0xff81c784, 0xffff8a65, 0xffffb74d, 0xffa1887f, 0xff90a4ae};

    private ColorGenerator() {
    }

    public static int getColor(Object key) {
        return COLORS[Math.abs(key.hashCode() % COLORS.length)];
    }
}
