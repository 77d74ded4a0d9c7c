package unnamed;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * Answers calls made on a callback proxy. Any call other than the Object methods runs the
 * acknowledge action: in mode 0 action is the Runnable itself, in mode 1 it is the first element
 * of an Object[].
 */
public final class HookInvocationHandler implements InvocationHandler {
    public final Object hook;
    public final Object action;
    public final int mode;

    public HookInvocationHandler(Object hook, Object action, int mode) {
        this.hook = hook;
        this.action = action;
        this.mode = mode;
    }

    @Override
    public final Object invoke(Object proxy, Method method, Object[] args) {
        String name = method.getName();
        if (name.equals("toString")) {
            return "HookInvocationHandler(" + hook + ")";
        }
        if (name.equals("hashCode")) {
            return System.identityHashCode(proxy);
        }
        if (name.equals("equals")) {
            return args != null && args.length == 1 && args[0] == proxy;
        }
        Object runnable = mode == 1 ? ((Object[]) action)[0] : action;
        if (runnable instanceof Runnable) {
            ((Runnable) runnable).run();
        }
        return null;
    }
}
