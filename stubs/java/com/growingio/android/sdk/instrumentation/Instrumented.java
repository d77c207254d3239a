/*
 * Stand-in for GrowingIO's @Instrumented (analytics SDK), which marks methods its build plugin
 * has instrumented. A plain marker here.
 */
package com.growingio.android.sdk.instrumentation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface Instrumented {
}
