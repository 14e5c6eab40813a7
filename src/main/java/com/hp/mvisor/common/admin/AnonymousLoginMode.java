package com.hp.mvisor.common.admin;

/**
 * Whether users are shown anonymously, as their group.
 */
public interface AnonymousLoginMode {

    boolean isAnonymousModeEnabled();
}
