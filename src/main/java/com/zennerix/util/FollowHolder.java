/*
 * Keeps one process-wide static list of SimpleUser objects that acts as a cache. Incoming users
 * are inserted or replaced through equality lookups, and replaceWithCached swaps entries in a
 * caller's list for the cached instances. Every method is static and works on the same list, with
 * no synchronization.
 */
package com.zennerix.util;

import com.zennerix.model.SimpleUser;
import com.zennerix.model.User;

import java.util.ArrayList;
import java.util.List;

public class FollowHolder {
    private static List<SimpleUser> users = new ArrayList<>();

    public static void clear() {
        users.clear();
    }

    /**
     * Null or empty input is ignored. When the cache is empty, the whole list is appended at once,
     * so duplicates or nulls inside it are kept. Otherwise each element goes through upsert, which
     * skips nulls and replaces equal entries.
     */
    public static void merge(List<SimpleUser> upsertPosts) {
        if(upsertPosts == null || upsertPosts.isEmpty()){
            return;
        }

        if(users.isEmpty()){
            users.addAll(upsertPosts);
        } else {
            for (SimpleUser post : upsertPosts) {
                upsert(post);
            }
        }
    }


    private static void upsert(SimpleUser upsertPost) {
        if(upsertPost == null){
            return;
        }

        if(users.isEmpty()){
            users.add(upsertPost);
        } else {
            // indexOf relies on SimpleUser.equals. The first equal entry is overwritten in place
            // and keeps its position; an unmatched user is appended.
            int index = users.indexOf(upsertPost);
            if(index != -1){
                users.set(index, upsertPost);
            } else {
                users.add(upsertPost);
            }

        }
    }

    /**
     * Mutates and returns the same list passed in, so the caller ends up holding the cached
     * objects wherever they are equal.
     */
    public static List<SimpleUser> replaceWithCached(List<SimpleUser> newPosts){
        for(int i=0;i<newPosts.size();i++){
            int index = users.indexOf(newPosts.get(i));
            if(index != -1){
                newPosts.set(i, users.get(index));
            }
        }

        return newPosts;
    }

    public static void addUser(User user) {
        if(user != null){
            // A User is reduced to its SimpleUser form before caching, so the cache only ever
            // holds SimpleUser objects.
            SimpleUser simpleUser = user.toSimpleUser();
            upsert(simpleUser);
        }
    }

    public static void addSimpleUser(SimpleUser simpleUser) {
        upsert(simpleUser);
    }
}
