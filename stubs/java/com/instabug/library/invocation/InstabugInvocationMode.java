/*
 * Stand-in for Instabug's InstabugInvocationMode (feedback SDK): what an invocation opens.
 */
package com.instabug.library.invocation;

public enum InstabugInvocationMode {
    NEW_FEEDBACK
}
