// A plain stand-in for Simple Facebook's OnInviteListener, written from the app's callers.
package com.sromku.simple.fb.listeners;

import java.util.List;

public interface OnInviteListener {

    void onComplete(List<String> invitedFriends, String requestId);

    void onCancel();

    void onException(Throwable throwable);

    void onFail(String reason);
}
