/*
 * Shows the activity_intelligent layout; onClose takes a View so it can be bound as a click
 * handler, and it finishes the screen.
 */
package cn.allenex.naptime.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import cn.allenex.naptime.R;

public class IntelligentDescriptionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intelligent);
    }

    public void onClose(View view) {
        finish();
    }
}
