/*
 * Forwards each loading change to the host's handler as a message with what = 1 and the boolean as
 * its object, so the change is handled on that handler's thread.
 */
package unnamed;

import android.os.Handler;

public final class HandlerStateListener implements LoadingListener {
    public final MessageHandlerHost host;

    public HandlerStateListener(MessageHandlerHost handlerHost) {
        this.host = handlerHost;
    }

    @Override
    public final void onLoadingChanged(boolean loading) {
        Handler handler = this.host.handler;
        handler.sendMessage(handler.obtainMessage(1, Boolean.valueOf(loading)));
    }
}
