/*
 * Stand-in for the user-directory client's provider kinds.
 */
package com.hp.udlast.user;

public enum ProviderType {
    AD
}
