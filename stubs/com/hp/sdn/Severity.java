/*
 * Stand-in for the controller's alert severity; no value is used by this project.
 */
package com.hp.sdn;

public enum Severity {
}
