/*
 * Sorts SimpleUser objects alphabetically by name, ignoring case; any other element type throws
 * ClassCastException.
 */
package com.norrolor;

import com.zennerix.model.SimpleUser;

import java.io.Serializable;
import java.util.Comparator;

public class SimpleUserSorter implements Serializable, Comparator {
    @Override
    public int compare(Object arg0, Object arg1) {
        SimpleUser user1 = (SimpleUser) arg0;
        SimpleUser user2 = (SimpleUser) arg1;
        return user1.getName().compareToIgnoreCase(user2.getName());
    }
}
