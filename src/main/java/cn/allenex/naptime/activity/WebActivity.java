package cn.allenex.naptime.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cn.allenex.naptime.Constants.ExtraKey;
import cn.allenex.naptime.R;

/**
 * Shows the page of the "url" extra under the "webTitle" extra. A subclass may set a layout of its
 * own after super.onCreate: mWebView follows the content (the WebView with id web_view), and the
 * page is loaded after onCreate unless the subclass has called load() itself.
 */
public class WebActivity extends AppCompatActivity {

    protected WebView mWebView;

    private OnFinishListener mOnFinishListener;

    private boolean mLoaded;

    public interface OnFinishListener {
        void onFinish();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        TextView title = findViewById(R.id.web_title);
        title.setText(getIntent().getStringExtra(ExtraKey.WEB_TITLE));
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (!mLoaded) {
            load();
        }
    }

    /**
     * Called on every setContentView: binds the WebView of the new content.
     */
    @Override
    public void onContentChanged() {
        super.onContentChanged();
        WebView webView = findViewById(R.id.web_view);
        if (webView == null || webView == mWebView) {
            return;
        }
        mWebView = webView;
        // The pages are forms and charts: they need JavaScript and their own storage.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        // A client keeps the links the page follows inside this screen.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (mOnFinishListener != null) {
                    mOnFinishListener.onFinish();
                }
            }
        });
    }

    public void load() {
        mLoaded = true;
        mWebView.loadUrl(getIntent().getStringExtra(ExtraKey.EXTRA_URL));
    }

    /**
     * The listener is told each time a page has finished loading.
     */
    public void setOnFinishListener(OnFinishListener listener) {
        mOnFinishListener = listener;
    }

    public void onBack(View view) {
        finish();
    }
}
