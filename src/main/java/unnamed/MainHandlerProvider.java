/*
 * Builds a Handler for a Looper whose messages are asynchronous, choosing the API by SDK level.
 * The static initializer tries this once for the main Looper and wraps any failure in FailedInit
 * rather than letting class loading fail.
 */
package unnamed;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;

import java.lang.reflect.Constructor;

public abstract class MainHandlerProvider {
    private static volatile Choreographer choreographer;

    static {
        Object obj;
        try {
            obj = new HandlerWrapper(createHandler(Looper.getMainLooper()), false);
        } catch (Throwable th) {
            obj = new FailedInit(th);
        }
        HandlerWrapper value = obj instanceof FailedInit ? null : (HandlerWrapper) obj;
    }

    /**
     * On API 28 and later, Handler.createAsync is called reflectively. Earlier versions try the
     * hidden (Looper, Callback, boolean) constructor with true, and fall back to a plain
     * synchronous Handler when that constructor is absent.
     */
    public static final Handler createHandler(Looper looper) {
        try {
            if (Build.VERSION.SDK_INT >= 28) {
                Object invoke = Handler.class.getDeclaredMethod("createAsync", Looper.class).invoke(null, looper);
                if (invoke == null) {
                    throw new NullPointerException("null cannot be cast to non-null type android.os.Handler");
                }
                return (Handler) invoke;
            }
            Constructor<Handler> constructor;
            try {
                constructor = Handler.class.getDeclaredConstructor(Looper.class, Handler.Callback.class, Boolean.TYPE);
            } catch (NoSuchMethodException unused) {
                return new Handler(looper);
            }
            return constructor.newInstance(looper, null, Boolean.TRUE);
        } catch (Throwable th) {
            // Any other reflection error escapes unwrapped through rethrow.
            throw rethrow(th);
        }
    }

    // Rethrows reflection failures unchanged without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
