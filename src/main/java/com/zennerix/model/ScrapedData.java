/*
 * Holds a posted URL with its image URL, page title and description, and serializes itself to
 * JSON; only PostedUrl has a setter.
 */
package com.zennerix.model;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;

public class ScrapedData {

    @Expose
    private String PostedUrl;
    @Expose
    private String ImageUrl;
    @Expose
    private String PageTitle;
    @Expose
    private String Description;

    public String getPostedUrl() {
        return PostedUrl;
    }

    public void setPostedUrl(String postedUrl) {
        PostedUrl = postedUrl;
    }

    public String getImageUrl() {
        return ImageUrl;
    }

    public String getPageTitle() {
        return PageTitle;
    }

    public String getDescription() {
        return Description;
    }

    public String toJson()
    {
        // A default Gson ignores @Expose and omits null fields, so the JSON keys are the Java
        // field names, e.g. PostedUrl.
        Gson gson=new Gson();
        return gson.toJson(this);

    }
}
