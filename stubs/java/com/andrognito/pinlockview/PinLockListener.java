/*
 * Stand-in for andrognito's PinLockView listener (com.andrognito.pinlockview), which no reachable
 * registry serves.
 */
package com.andrognito.pinlockview;

public interface PinLockListener {
    void onComplete(String pin);

    void onEmpty();

    void onPinChange(int pinLength, String intermediatePin);
}
