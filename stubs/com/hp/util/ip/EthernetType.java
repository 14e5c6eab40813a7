/*
 * Stand-in for the controller platform's Ethernet type.
 */
package com.hp.util.ip;

public enum EthernetType {
    IPv4
}
