/*
 * The ordinals index LiveFragment's TIPS, PICTURES and VOICES and travel through Action's Parcel,
 * so a reorder shifts all of them.
 */
package com.dalvavex.sdk.live.enums;

/**
 * The actions a liveness check can ask for: blink, nod, shake the head, open the mouth.
 */
public enum ActionType {
    EYE, NOD, SHAKE, MOUTH
}
