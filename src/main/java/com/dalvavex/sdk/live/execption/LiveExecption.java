/*
 * Carries only a message; ActionTask hands it to stopByError and does not throw it.
 */
package com.dalvavex.sdk.live.execption;

/**
 * Why a liveness check stopped.
 */
public class LiveExecption extends Exception {
    public LiveExecption(String message) {
        super(message);
    }
}
