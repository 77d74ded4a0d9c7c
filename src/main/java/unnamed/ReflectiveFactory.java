package unnamed;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Creates instances of type either through a no-arg constructor (kind 0) or through a static
 * method (kind 1).
 */
public final class ReflectiveFactory extends MiscUtils {

    /** The access object (constructor or method) used to create an instance. */
    public final AccessibleObject target;

    /**
     * The type of objects created. In the method case it is also passed to the static method.
     */
    public final Class type;

    /**
     * 0 means constructor and 1 means static method; getValue treats any nonzero value as the
     * method case.
     */
    public final int kind;

    /**
     * Creates a new instance that will use the provided nullary constructor for the class
     *
     * @param constructor A constructor accepting no arguments for the type.
     * @param type The type of objects created by the factory.
     */
    public ReflectiveFactory(Constructor<?> constructor, Class type) {
        super();
        kind = 0;
        this.target = constructor;
        this.type = type;
    }

    /**
     * Creates a new instance that will use the provided static method to create instances of the
     * provided type.
     *
     * @param type The type of objects created by the factory.
     * @param method A static method that creates instances of the provided type.
     */
    public ReflectiveFactory(Class type, Method method) {
        super();
        kind = 1;
        this.target = method;
        this.type = type;
    }

    @Override
    public final Object getValue() {
        try {
            int kind = this.kind;
            AccessibleObject target = this.target;
            switch (kind) {
                case 0:
                    // Constructor
                    return ((Constructor) target).newInstance();
                default:
                    // static method
                    return ((Method) target).invoke(null, type, Object.class);
            }
        } catch (Throwable throwable) {
            // Any failure is rethrown unchanged and unwrapped, including InvocationTargetException
            // from the invoked method.
            throw sneakyRethrow(throwable);
        }
    }

    @Override
    public final String toString() {
        int kind = this.kind;
        Class type = this.type;
        // Both branches give the same result: the created type's name.
        switch (kind) {
            case 0:
                return type.getName();
            default:
                return type.getName();
        }
    }

    /** Rethrows any throwable without declaring it. */
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so a checked throwable escapes without a throws clause. The
        // return type lets callers write "throw".
        throw (T) thrown;
    }
}
