/*
 * Pairs a test method with its Test annotation's timeout and weight while GetMethods collects
 * them.
 */
package welrotia.grader;

import java.lang.reflect.Method;

class MethodData {
    public final Method method;
    public final long timeout;
    public final double weight;

    public MethodData(Method method, long timeout, double weight) {
        this.method = method;
        this.timeout = timeout;
        this.weight = weight;
    }
}
