/*
 * Base IUiListener that ignores cancel and logs errors, so subclasses implement only onComplete.
 */
package cn.allenex.naptime.qqapi;

import com.orhanobut.logger.Logger;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public abstract class DefUiListener implements IUiListener {
    @Override
    public void onCancel() {
    }

    @Override
    public void onError(UiError uiError) {
        Logger.e(uiError.toString());
    }
}
