// Stand-in for the maker's QQ share SDK (not that SDK): result of a share.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
