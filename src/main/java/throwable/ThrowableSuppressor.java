/*
 * Attaches one throwable to another as suppressed by calling Throwable.addSuppressed through
 * reflection. The nested holder class finds addSuppressed(Throwable) and getSuppressed() once,
 * when it is first used, and keeps them in static fields; addSuppressed invokes the stored Method
 * on the cause and skips the call when no match was found.
 */
package throwable;

import E1.k_2;

import java.lang.reflect.Method;

import s1.h_2;

import F1.b_2;
import F1.c_2;

public abstract class ThrowableSuppressor {
    public void addSuppressed(Throwable cause, Throwable exception) {
        try {
            k_2.e(cause, "cause");
            k_2.e(exception, "exception");
            Method addSuppressedMethod = ThrowableMethods.addSuppressedMethod;
            if (addSuppressedMethod != null) {
                // Method.invoke wraps anything the target throws in InvocationTargetException, and
                // that wrapper is what gets rethrown.
                addSuppressedMethod.invoke(cause, new Object[]{exception});
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public c_2 createReporter() {
        return new b_2();
    }

    // Rethrows any throwable without declaring checked exceptions
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static final class ThrowableMethods {
        public static final Method addSuppressedMethod;
        public static final ThrowableMethods INSTANCE = new ThrowableMethods();
        public static final Method getSuppressedMethod;

        // Looks up Throwable.addSuppressed(Throwable) and Throwable.getSuppressed() reflectively
        static {
            Method method;
            Method method2 = null;
            Method[] methods = Throwable.class.getMethods();
            k_2.d(methods, "throwableMethods");
            int length = methods.length;
            int i2 = 0;
            while (true) {
                // The scan ran out without a match, so the field stays null.
                if (i2 >= length) {
                    method = null;
                    break;
                }
                method = methods[i2];
                if (k_2.a(method.getName(), "addSuppressed")) {
                    Class[] parameterTypes = method.getParameterTypes();
                    k_2.d(parameterTypes, "it.parameterTypes");
                    // Only the overload whose parameter types, passed through h_2.x, equal
                    // Throwable.class is accepted.
                    if (k_2.a(h_2.x(parameterTypes), Throwable.class)) {
                        break;
                    }
                }

                i2++;
            }
            addSuppressedMethod = method;
            // getSuppressed is matched by name alone, taking the first hit.
            for (Method method3 : methods) {
                if (k_2.a(method3.getName(), "getSuppressed")) {
                    method2 = method3;
                    break;
                }
            }
            getSuppressedMethod = method2;
        }
    }
}
