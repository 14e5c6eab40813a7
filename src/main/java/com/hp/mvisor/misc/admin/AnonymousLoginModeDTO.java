/*
 * Holds the anonymous login flag for JSON binding; Jackson fills the field through its
 * @JsonProperty name, and the flag stays false until set.
 */
package com.hp.mvisor.misc.admin;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.hp.mvisor.common.admin.AnonymousLoginMode;

/**
 * The anonymity mode, stored as {"anonymitymode":{"enabled":...}}.
 */
@JsonRootName("anonymitymode")
public class AnonymousLoginModeDTO implements AnonymousLoginMode {
    @JsonProperty("enabled")
    private boolean enabled;

    @Override
    public boolean isAnonymousModeEnabled() {
        return enabled;
    }

    public void setAnonymousModeEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
