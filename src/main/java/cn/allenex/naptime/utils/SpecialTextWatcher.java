/*
 * Checks the whole EditText content on each text change with RegexUtil.isSpecialString against the
 * given pattern. On a hit it shows an invalid-input toast and replaces the text with
 * RegexUtil.formatString's output.
 */
package cn.allenex.naptime.utils;

import android.content.Context;
import android.widget.EditText;
import android.widget.Toast;

import cn.allenex.naptime.R;

import com.growingio.android.sdk.agent.VdsAgent;

import java.util.regex.Pattern;

public class SpecialTextWatcher extends DefTextWatcher {
    private EditText mEditText;
    private int mDuration = 1000;
    private Context mContext;
    private Pattern mPattern;

    public SpecialTextWatcher(Context context, EditText editText, Pattern pattern) {
        mEditText = editText;
        mContext = context;
        mPattern = pattern;
    }


    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        String str = s.toString();
        if (RegexUtil.isSpecialString(str, mPattern)) {
            VdsAgent.showToast(Toast.makeText(mContext, mContext.getString(R.string.toast_string_invalid), Toast.LENGTH_SHORT));

            String newStr = RegexUtil.formatString(str, mPattern);
            mEditText.setText(newStr);
            // The cursor is moved to the end of the replaced text, so typing continues after its
            // last character.
            mEditText.setSelection(newStr.length());
        }
    }

}
