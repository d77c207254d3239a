/*
 * Keeps one shared Noise chosen as the alarm sound, created lazily on the first getInstance call;
 * MediaManager.playAlarm reads it and MediaManager.stop sets it back to null.
 */
package cn.allenex.naptime.player;

import cn.allenex.naptime.model.Noise;

public class AlarmProvider {
    private  static AlarmProvider mInstance;
    private Noise mCurNoise;

    public static AlarmProvider getInstance(){
        if(mInstance==null){
            synchronized (AlarmProvider.class){
                if(mInstance==null){
                    mInstance = new AlarmProvider();
                }
            }
        }
        return mInstance;
    }

    public void setCurAlarm(Noise noise) {
        mCurNoise =noise;
    }

    public Noise getCurAlarm() {
        return mCurNoise;
    }
}
