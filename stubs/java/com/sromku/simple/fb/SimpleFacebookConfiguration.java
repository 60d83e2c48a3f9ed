// A plain stand-in for Simple Facebook's SimpleFacebookConfiguration (+Builder), written from the app's callers.
package com.sromku.simple.fb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * App id and the permissions to ask for, as MyApplication sets them up.
 */
public class SimpleFacebookConfiguration {

    final String appId;
    final List<Permission> permissions;
    final boolean askForAllPermissionsAtOnce;

    SimpleFacebookConfiguration(Builder builder) {
        appId = builder.appId;
        permissions = Collections.unmodifiableList(new ArrayList<Permission>(builder.permissions));
        askForAllPermissionsAtOnce = builder.askForAllPermissionsAtOnce;
    }

    public static class Builder {
        private String appId;
        private final List<Permission> permissions = new ArrayList<Permission>();
        private boolean askForAllPermissionsAtOnce = true;

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setPermissions(Permission[] permissions) {
            this.permissions.clear();
            if (permissions != null) {
                this.permissions.addAll(Arrays.asList(permissions));
            }
            return this;
        }

        public Builder setAskForAllPermissionsAtOnce(boolean askForAllPermissionsAtOnce) {
            this.askForAllPermissionsAtOnce = askForAllPermissionsAtOnce;
            return this;
        }

        public SimpleFacebookConfiguration build() {
            return new SimpleFacebookConfiguration(this);
        }
    }
}
