/*
 * Two strictness levels, read per step from the adapter and passed to each Verification.
 */
package com.dalvavex.sdk.live.enums;

/**
 * How strict an action's checks are. The verifiers switch on the ordinal, so the order matters.
 */
public enum ActionDifficult {
    EASY, HARD
}
