package cn.allenex.naptime.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.allenex.naptime.Constants.ExtraKey;
import cn.allenex.naptime.R;
import cn.allenex.naptime.http.HttpUtils;

/**
 * One page of the statistics: the server's chart of a record for one data source. Arguments:
 * "recordId" (long) and "dataSource" (the HttpUtils.DataSource ordinal, int).
 */
public class WebFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View self = inflater.inflate(R.layout.fragment_web, container, false);
        WebView webView = self.findViewById(R.id.web_view);
        // The charts are drawn by the page's scripts.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        long recordId = getArguments().getLong(ExtraKey.RECORD_ID);
        HttpUtils.DataSource dataSource = HttpUtils.DataSource.values()[getArguments().getInt(ExtraKey.DATA_SOURCE)];
        webView.loadUrl(HttpUtils.getInstance().getStatisticsUrl(recordId, dataSource));
        return self;
    }
}
