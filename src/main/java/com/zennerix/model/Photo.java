/*
 * A photo with its id, full image URL and thumbnail URL, parsed through the shared Gson from Utils
 * either as one object or as a JSON array. Each field has a setter and a with... variant that
 * returns this for chaining.
 */
package com.zennerix.model;

import com.norrolor.Utils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class Photo {

    private String PhotoId;
    private String ImageUrl;
    private String ThumbnailUrl;

    /**
     * Parses one JSON object; null or empty input gives null.
     */
    public static Photo fromJson(String json) {

        final Gson gson = Utils.getGson();
        final Photo result = gson.fromJson(json, Photo.class);

        return result;
    }

    /**
     * The TypeToken keeps the List element type that erasure would drop; without it Gson would
     * return maps rather than Photo objects.
     */
    public static List<Photo> asList(String json) {

        final Gson gson = Utils.getGson();
        final java.lang.reflect.Type listType = new TypeToken<List<Photo>>() {}.getType();
        final List<Photo> result = gson.fromJson(json, listType);

        return result;
    }

    public String getPhotoId() {
        return PhotoId;
    }

    public void setPhotoId(String photoId) {
        this.PhotoId = photoId;
    }

    public Photo withPhotoId(String photoId) {
        this.PhotoId = photoId;
        return this;
    }

    public String getImageUrl() {
        return ImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.ImageUrl = imageUrl;
    }

    public Photo withImageUrl(String imageUrl) {
        this.ImageUrl = imageUrl;
        return this;
    }

    public String getThumbnailUrl() {
        return ThumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.ThumbnailUrl = thumbnailUrl;
    }

    public Photo withThumbnailUrl(String thumbnailUrl) {
        this.ThumbnailUrl = thumbnailUrl;
        return this;
    }
}
