package com.lorlavel.tplib.util;

/**
 * Two values handed back together, for example a page of posts and the members of the same
 * conversation.
 */
public class Pair<F, S> {
    private final F first;
    private final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public F getFirst() {
        return first;
    }

    public S getSecond() {
        return second;
    }
}
