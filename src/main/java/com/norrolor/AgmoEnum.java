/*
 * Groups int-coded enums and five marker annotations. Each enum constant stores its code. Where a
 * fromCode method exists, it scans values() in declaration order and returns the first constant
 * whose code matches. When no constant matches, it returns a fixed fallback constant instead of
 * null. The annotations have no members and are used for source-level marking only.
 */
package com.norrolor;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class AgmoEnum {

    /**
     * All five annotations use SOURCE retention, so they are dropped at compile time and cannot be
     * read by reflection at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface DailyRewardStatus {}

    @Retention(RetentionPolicy.SOURCE)
    public @interface TargetCountry {}

    @Retention(RetentionPolicy.SOURCE)
    public @interface PaidFeatureType {}

    @Retention(RetentionPolicy.SOURCE)
    public @interface RewardActions {}

    @Retention(RetentionPolicy.SOURCE)
    public @interface RewardItemType {}

    public enum PostLayout {

        TEXT            (1),
        USER            (2),
        PHOTO           (3),
        SUGGESTION      (4);

        public final int code;

        private PostLayout(int code) {
            this.code = code;
        }

        /**
         * An unmatched code, such as 0 or 99, returns TEXT, so a caller cannot tell an unknown
         * code from a real TEXT code of 1.
         */
        public static PostLayout fromCode(int code) {
            for (PostLayout postLayout : PostLayout.values()) {
                if (postLayout.code == code) {
                    return postLayout;
                }
            }
            return TEXT;
        }
    }

    public enum DeviceType {

        /**
         * DeviceType has no fromCode, and 0 is taken by INVALID rather than by a real platform.
         */
        INVALID     (0),
        IOS         (1),
        ANDROID     (2),
        WINDOWS     (3);

        public final int code;

        private DeviceType(int code) {
            this.code = code;
        }
    }

    public enum OAuthType {

        FACEBOOK    (1),
        GOOGLE      (2),
        MICROSOFT   (3),
        TWITTER     (4),
        YAHOO       (5);

        public final int code;

        private OAuthType(int code) {
            this.code = code;
        }
    }

    public enum RoleType {

        BUSINESS        (1),
        INDIVIDUAL      (2);

        public final int code;

        private RoleType(int code) {
            this.code = code;
        }

        /**
         * Any code other than 1 or 2 falls back to BUSINESS.
         */
        public static RoleType fromCode(int code) {
            for (RoleType roleType : RoleType.values()) {
                if (roleType.code == code) {
                    return roleType;
                }
            }
            return BUSINESS;
        }
    }

    public enum Gender {

        UNKNOWN     (0),
        MALE        (1),
        FEMALE      (2);

        public final int code;

        private Gender(int code) {
            this.code = code;
        }

        /**
         * An unmatched code falls back to MALE, not UNKNOWN: fromCode(7) gives MALE, while
         * fromCode(0) gives UNKNOWN.
         */
        public static Gender fromCode(int code) {
            for (Gender gender : Gender.values()) {
                if (gender.code == code) {
                    return gender;
                }
            }
            return MALE;
        }
    }

    public enum NotificationType {

        LIKE        (1),
        COMMENT     (2),
        SUGGESTION  (3),
        TAG         (4),
        FOLLOWER    (5),
        GROUP_INVITE (6),
        EXPIRED_POST (7),
        REQUEST     (8),
        /**
         * URL and INFO sit at 254 and 255, far from the 1–8 run, but fromCode still finds them
         * because it compares exact values.
         */
        URL         (254),
        INFO        (255);

        /**
         * Unlike the other enums, this code is private, so outside callers can turn an int into a
         * constant through fromCode but cannot read the int back.
         */
        private final int code;

        private NotificationType(int code) {
            this.code = code;
        }

        public static NotificationType fromCode(int code) {
            for (NotificationType notificationType : NotificationType.values()) {
                if (notificationType.code == code) {
                    return notificationType;
                }
            }
            // An unmatched code falls back to LIKE.
            return LIKE;
        }
    }

    public enum PostStatus {

        ACTIVE          (0),
        CAMPAIGNOVER    (1);

        public final int code;

        private PostStatus(int code) {
            this.code = code;
        }
    }

    public enum PostTarget {

        FOLLOWERS       (1),
        SPONSORED       (2);

        public final int code;

        private PostTarget(int code) {
            this.code = code;
        }
    }

    public enum DialogType {

        TERMS           (1),
        POLICY          (2);

        public final int code;

        private DialogType(int code) {
            this.code = code;
        }

        public static DialogType fromCode(int code) {
            for (DialogType dialogType : DialogType.values()) {
                if (dialogType.code == code) {
                    return dialogType;
                }
            }
            // An unmatched code, such as 0, falls back to POLICY.
            return POLICY;
        }
    }

}
