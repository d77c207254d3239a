/*
 * Declares one custom permission name string under the app's package.
 */
package cn.allenex.naptime;

public final class Manifest {
    public static final class permission {
        public static final String MIPUSH_RECEIVE="cn.allenex.naptime.permission.MIPUSH_RECEIVE";
    }
}
