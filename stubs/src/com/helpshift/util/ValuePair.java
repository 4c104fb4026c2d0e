// Stand-in for the Helpshift support SDK's pair (com.helpshift.util.ValuePair).
package com.helpshift.util;

public class ValuePair<F, S> {
    public final F first;
    public final S second;

    public ValuePair(F first, S second) {
        this.first = first;
        this.second = second;
    }
}
