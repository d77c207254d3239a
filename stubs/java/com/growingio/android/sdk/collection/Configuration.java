/*
 * Stand-in for GrowingIO's Configuration (analytics SDK): the start options, kept and not sent
 * anywhere.
 */
package com.growingio.android.sdk.collection;

public class Configuration {
    boolean mUseId;
    boolean mTrackAllFragments;
    String mChannel;

    public Configuration useID() {
        mUseId = true;
        return this;
    }

    public Configuration trackAllFragments() {
        mTrackAllFragments = true;
        return this;
    }

    public Configuration setChannel(String channel) {
        mChannel = channel;
        return this;
    }
}
