package unnamed;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Reflective call into an optional library: calls methodName on invocationTarget (of targetClass)
 * with the arguments built by createResult plus a proxy of callbackInterface. createResult gives
 * null (nothing is called) when the payload carries no value.
 */
public final class AltReflectiveHook {
    public final Class<?> callbackInterface;
    public final Object invocationTarget;
    public final Class<?> targetClass;
    public final String methodName;

    public AltReflectiveHook(Class<?> callbackInterface, Object invocationTarget, Class<?> targetClass, String methodName) {
        this.callbackInterface = callbackInterface;
        this.invocationTarget = invocationTarget;
        this.targetClass = targetClass;
        this.methodName = methodName;
    }

    public final Object createResult(ArgsPayload payload, ArrayList parts) {
        if (payload == null || payload.value == null) {
            return null;
        }
        return payload.value;
    }

    /** The public method of targetClass named methodName taking two arguments, or null. */
    public final Method resolveMethod() {
        for (Method method : targetClass.getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterTypes().length == 2) {
                return method;
            }
        }
        return null;
    }
}
