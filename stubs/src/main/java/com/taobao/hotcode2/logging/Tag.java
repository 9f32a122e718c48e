package com.taobao.hotcode2.logging;

/**
 * Stand-in for the host's log tags.
 */
public enum Tag {
    SPRING
}
