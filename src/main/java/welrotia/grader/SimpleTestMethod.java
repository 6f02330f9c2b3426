/*
 * Invokes a no-argument method reflectively on a target and keeps its return value in
 * returnedValue. Any throwable from the invoked code is reported as a TestException, and null
 * means success. GetMethods uses it directly for the BEFORE and AFTER hooks.
 */
package welrotia.grader;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

class SimpleTestMethod implements Callable<TestException> {
    private final Object target;
    private final Method method;
    private final String name;
    protected volatile Object returnedValue;

    public SimpleTestMethod(Object target, Method method, String name) {
        this.target = target;
        this.method = method;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public TestException call() {
        Throwable ex = null;
        try {
            // Exceptions of the invoked method arrive wrapped in InvocationTargetException, so the
            // cause is unwrapped below; the fallback keeps a non-null throwable.
            returnedValue = method.invoke(target);
        } catch (IllegalAccessException e) {
            // Access or argument errors mean the method was prepared wrongly, so they are raised
            // as AssertionError rather than reported as a test failure.
            throw new AssertionError("unexpected exception: " + e);
        } catch (IllegalArgumentException e) {
            throw new AssertionError("unexpected exception: " + e);
        } catch (ExceptionInInitializerError e) {
            Throwable cause = e.getCause();
            if (cause == null)
                cause = e;
            ex = cause;
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause == null)
                cause = e;
            ex = cause;
        } catch (Throwable e) {
            ex = e;
        }
        // The one-argument constructor records the current thread's name.
        return ex == null ? null : new TestException(ex);
    }
}
