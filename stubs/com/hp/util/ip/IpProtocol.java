/*
 * Stand-in for the controller platform's IP protocol type.
 */
package com.hp.util.ip;

public enum IpProtocol {
    TCP, UDP
}
