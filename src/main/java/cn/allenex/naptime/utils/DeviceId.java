package cn.allenex.naptime.utils;

/**
 * The headband's id as stored in the settings. Its first two characters give the custom type;
 * "01" marks a custom-made headband.
 */
public class DeviceId {
    private static final int CUSTOM_TYPE_LENGTH = 2;

    private String mId;

    public DeviceId(String id) {
        mId = id;
    }

    /**
     * Returns null when the id is too short to hold a type, e.g. for an unset id.
     */
    public String getCustomType() {
        if (mId == null || mId.length() < CUSTOM_TYPE_LENGTH) {
            return null;
        }
        return mId.substring(0, CUSTOM_TYPE_LENGTH);
    }

    @Override
    public String toString() {
        return mId;
    }
}
