// A plain stand-in for Simple Facebook's Profile entity (+Properties), written from the app's callers.
package com.sromku.simple.fb.entities;

import com.sromku.simple.fb.utils.PictureAttributes;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A user of the sign-in service: the signed-in user or one of the user's friends.
 */
public class Profile {

    private final String id;
    private final String name;
    private final String picture;

    public Profile(String id, String name, String picture) {
        this.id = id;
        this.name = name;
        this.picture = picture;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The picture address, or null when the profile has none. */
    public String getPicture() {
        return picture;
    }

    @Override
    public String toString() {
        return "Profile{id=" + id + ", name=" + name + "}";
    }

    /**
     * The profile fields a request asks for.
     */
    public static class Properties {

        private final Map<String, PictureAttributes> fields;

        private Properties(Builder builder) {
            fields = Collections.unmodifiableMap(new LinkedHashMap<String, PictureAttributes>(builder.fields));
        }

        public Set<String> getNames() {
            return fields.keySet();
        }

        public static class Builder {
            private final Map<String, PictureAttributes> fields = new LinkedHashMap<String, PictureAttributes>();

            public Builder add(String name) {
                fields.put(name, null);
                return this;
            }

            public Builder add(String name, PictureAttributes attributes) {
                fields.put(name, attributes);
                return this;
            }

            public Properties build() {
                return new Properties(this);
            }
        }
    }
}
