/*
 * Keeps one process-wide static list of Post objects that acts as a cache. Posts are merged in by
 * equality, a caller's list can be swapped to the cached instances, and a post can be looked up by
 * id. Every method is static, shares the same list and is unsynchronized.
 */
package com.zennerix.util;

import com.zennerix.model.Post;

import java.util.ArrayList;
import java.util.List;

public class PostHolder {

    private static List<Post> posts = new ArrayList<>();

    public static void clear() {
        posts.clear();
    }

    /**
     * Null or empty input is ignored. An empty cache takes the whole list as-is, duplicates and
     * nulls included; otherwise each post is upserted.
     */
    public static void merge(List<Post> upsertPosts) {
        if(upsertPosts == null || upsertPosts.isEmpty()){
            return;
        }

        if(posts.isEmpty()){
            posts.addAll(upsertPosts);
        } else {
            for (Post post : upsertPosts) {
                upsert(post);
            }
        }
    }

    /**
     * Public here. Null is ignored, the first entry equal by Post.equals is replaced in place, and
     * otherwise the post is appended.
     */
    public static void upsert(Post upsertPost) {
        if(upsertPost == null){
            return;
        }

        if(posts.isEmpty()){
            posts.add(upsertPost);
        } else {
            int index = posts.indexOf(upsertPost);
            if(index != -1){
                posts.set(index, upsertPost);
            } else {
                posts.add(upsertPost);
            }

        }
    }

    /**
     * Mutates and returns the argument, so equal posts are swapped for their cached instances.
     */
    public static List<Post> replaceWithCached(List<Post> newPosts){
        for(int i=0;i<newPosts.size();i++){
            int index = posts.indexOf(newPosts.get(i));
            if(index != -1){
                newPosts.set(i, posts.get(index));
            }
        }

        return newPosts;
    }

    public static Post findByPostId(String postId) {
        // The probe Post carries only the id. A cached entry is found only if Post.equals treats
        // it as equal to the probe; otherwise the method returns null.
        Post post = new Post().withPostId(postId);
        Post cachedPost = null;
        if(!posts.isEmpty()){
            int index = posts.indexOf(post);
            if(index != -1) {
                cachedPost = posts.get(index);
            }
        }
        return cachedPost;
    }

}
