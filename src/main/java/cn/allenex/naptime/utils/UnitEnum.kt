/*
 * Names the two unit systems a caller can choose between.
 */
package cn.allenex.naptime.utils

enum class UnitEnum {
    /**
     * 公制
     */
    METRIC,
    /**
     * 英制
     */
    IMPERIAL
}
