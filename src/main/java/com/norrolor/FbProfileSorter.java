/*
 * Compares Facebook profiles by name using String.compareTo, which gives a case-sensitive
 * ascending order.
 */
package com.norrolor;

import com.sromku.simple.fb.entities.Profile;

import java.util.Comparator;

public class FbProfileSorter implements Comparator {

    @Override
    public int compare(Object ob1, Object ob2) {
        Profile p1 = (Profile) ob1;
        Profile p2 = (Profile) ob2;

        return p1.getName().compareTo(p2.getName());
    }
}
