package com.soltenia.utils;

import java.util.ArrayList;

/**
 * An ArrayList whose contains, indexOf and remove(Object) compare elements by identity (==).
 */
public class IdentityArrayList<E> extends ArrayList<E> {

    private static final long serialVersionUID = 1L;

    @Override
    public int indexOf(Object o) {
        for (int i = 0; i < size(); i++) {
            if (get(i) == o) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean contains(Object o) {
        return indexOf(o) >= 0;
    }

    @Override
    public boolean remove(Object o) {
        int i = indexOf(o);
        if (i < 0) {
            return false;
        }
        remove(i);
        return true;
    }
}
