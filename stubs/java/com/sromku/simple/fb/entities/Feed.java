// A plain stand-in for Simple Facebook's Feed entity (+Builder), written from the app's callers.
package com.sromku.simple.fb.entities;

/**
 * A post to publish on the user's feed: a message and an optional link.
 */
public class Feed {

    /**
     * Only message and link are kept here; the library's Feed also has name, caption, description
     * and picture.
     */
    private final String message;
    private final String link;

    private Feed(Builder builder) {
        message = builder.message;
        link = builder.link;
    }

    public String getMessage() {
        return message;
    }

    public String getLink() {
        return link;
    }

    public static class Builder {
        private String message;
        private String link;

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setLink(String link) {
            this.link = link;
            return this;
        }

        public Feed build() {
            return new Feed(this);
        }
    }
}
