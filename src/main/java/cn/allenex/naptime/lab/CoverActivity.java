package cn.allenex.naptime.lab;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import cn.allenex.naptime.R;

/**
 * Lab screen: shows the guide covers that Home lays over its pages, one after another at full
 * size. A tap shows the next; after the last the screen closes.
 */
public class CoverActivity extends AppCompatActivity {

    /**
     * In the order Home shows them.
     */
    private static final int[] COVERS = {
            R.mipmap.pic_guide_how_to_use_1,
            R.mipmap.pic_guide_how_to_use_2,
            R.mipmap.pic_guide_data_more,
            R.mipmap.pic_guide_data_music
    };

    private ImageView mCover;
    private int mIndex;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cover);
        mCover = findViewById(R.id.cover_image);
        mCover.setImageResource(COVERS[mIndex]);
    }

    public void onNext(View view) {
        if (++mIndex < COVERS.length) {
            mCover.setImageResource(COVERS[mIndex]);
        } else {
            finish();
        }
    }
}
