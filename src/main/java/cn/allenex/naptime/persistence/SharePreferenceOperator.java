/*
 * Holds two private String constants and declares no methods.
 */
package cn.allenex.naptime.persistence;

public class SharePreferenceOperator {

    private static final String USERDATA = "userDatas";
    private static final String SETTING = "setting";

}
