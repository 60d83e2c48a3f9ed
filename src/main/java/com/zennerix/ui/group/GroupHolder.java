/*
 * Keeps one list of groups for the whole process so that screens can share group objects. cacheAll
 * merges groups into the list by equality, find looks one up and clear empties it; nothing else
 * removes entries.
 */
package com.zennerix.ui.group;

import com.zennerix.model.Group;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide static group cache, matched through Group.equals (the group id); not synchronized.
 */
public class GroupHolder {

    /**
     * Static and never reassigned, so every caller shares this one list.
     */
    private static List<Group> groups = new ArrayList<>();

    public static void clear() {
        groups.clear();
    }

    /**
     * Null input is ignored. Each group replaces an equal cached group or is appended.
     */
    public static void cacheAll(List<Group> newGroups) {
        if (newGroups == null) {
            return;
        }
        for (Group group : newGroups) {
            if (group == null) {
                continue;
            }
            // indexOf scans the list, so each merge takes time linear in the cache size. Caching
            // [B', C] into [A, B], with B' equal to B, gives [A, B', C]; a duplicate within the
            // input replaces its own earlier copy.
            int index = groups.indexOf(group);
            if (index != -1) {
                groups.set(index, group);
            } else {
                groups.add(group);
            }
        }
    }

    /**
     * Returns the cached group equal to the given one, or null when there is none.
     */
    public static Group find(Group group) {
        if (group == null) {
            return null;
        }
        int index = groups.indexOf(group);
        // Returns the cached instance, which may be a different object from the argument even
        // though it is equal.
        return index != -1 ? groups.get(index) : null;
    }
}
