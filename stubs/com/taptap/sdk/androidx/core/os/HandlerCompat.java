// Stand-in for androidx core's HandlerCompat, which can't be had here (only the member that Handler.kt calls).
package com.taptap.sdk.androidx.core.os;

import android.os.Handler;
import android.os.Message;

public final class HandlerCompat {

    private HandlerCompat() {
    }

    /** Posts r after delayMillis with token as the message's obj, so removeCallbacksAndMessages(token) drops it. */
    public static boolean postDelayed(Handler handler, Runnable r, Object token, long delayMillis) {
        Message message = Message.obtain(handler, r);
        message.obj = token;
        return handler.sendMessageDelayed(message, delayMillis);
    }
}
