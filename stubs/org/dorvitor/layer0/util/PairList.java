package org.dorvitor.layer0.util;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the kernel's ordered list of pairs; it grows past its first capacity. */
public class PairList {
    private final List<Object> mValue1;
    private final List<Object> mValue2;

    public PairList(int aCapacity) {
        mValue1 = new ArrayList<Object>(aCapacity);
        mValue2 = new ArrayList<Object>(aCapacity);
    }

    public void put(Object aValue1, Object aValue2) {
        mValue1.add(aValue1);
        mValue2.add(aValue2);
    }

    public int size() {
        return mValue1.size();
    }

    public Object getValue1(int aIndex) {
        return mValue1.get(aIndex);
    }

    public Object getValue2(int aIndex) {
        return mValue2.get(aIndex);
    }
}
