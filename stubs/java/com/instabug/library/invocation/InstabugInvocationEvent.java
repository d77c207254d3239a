/*
 * Stand-in for Instabug's InstabugInvocationEvent (feedback SDK): the gestures that open it.
 */
package com.instabug.library.invocation;

public enum InstabugInvocationEvent {
    NONE, SHAKE
}
