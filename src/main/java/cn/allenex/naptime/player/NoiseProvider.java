/*
 * Keeps one shared Noise as the current background sound; MediaManager.playNoise and playOnce read
 * it, and playOnce's completion callback and MediaManager.stop set it back to null.
 */
package cn.allenex.naptime.player;

import cn.allenex.naptime.model.Noise;

public class NoiseProvider {
    private  static NoiseProvider mInstance;
    private Noise mCurNoise;

    public static NoiseProvider getInstance(){
        if(mInstance==null){
            synchronized (NoiseProvider.class){
                if(mInstance==null){
                    mInstance = new NoiseProvider();
                }
            }
        }
        return mInstance;
    }

    public void setCurNoise(Noise noise) {
        mCurNoise =noise;
    }

    public Noise getCurNoise() {
        return mCurNoise;
    }
}
