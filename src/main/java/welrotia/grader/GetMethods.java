/*
 * Collects the test methods of an object by walking its runtime class and then each superclass.
 * Methods annotated with Test are keyed by name, so the first one found, the most derived, shadows
 * same-named methods higher up. Unannotated methods named BEFORE and AFTER become the shared setup
 * and teardown hooks, again taking the first acceptable one. Every candidate passes through
 * checkAcceptable, which prints a warning for each reject.
 */
package welrotia.grader;

import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class GetMethods implements PrivilegedAction<TestMethod[]> {
    private static final String BEFORE = "BEFORE";
    private static final String AFTER = "AFTER";

    private final Object target;
    private final PrintWriter out;

    public GetMethods(Object target, PrintWriter out) {
        this.target = target;
        this.out = out;
    }

    /**
     * Checks the parameter count, then abstract, then static, so only the first failing reason is
     * printed.
     */
    private boolean checkAcceptable(Method m, String name) {
        // reject test methods that require parameters
        if (m.getParameterTypes().length > 0) {
            out.printf("%s%s requires parameters; ignored.%n", Tester.WARNING, name);
            return false;
        }

        // reject abstract methods
        int mod = m.getModifiers();
        if (Modifier.isAbstract(mod)) {
            out.printf("%s%s is abstract; ignored.%n", Tester.WARNING, name);
            return false;
        }

        // reject static methods even if they have the @Test annotation
        if (Modifier.isStatic(mod)) {
            out.printf("%s%s is static; ignored.%n", Tester.WARNING, name);
            return false;
        }

        return true;
    }

    @Override
    public TestMethod[] run() {
        String[] reserved = { BEFORE, AFTER };
        Class<?> cls = target.getClass();
        // we assume that there won't be too many tests, at least initially
        Map<String, MethodData> methods = new HashMap<String, MethodData>(100);
        SimpleTestMethod before = null;
        SimpleTestMethod after = null;
        do {
            for (Method m : cls.getDeclaredMethods()) {
                String name = m.getName();
                Test ann = m.getAnnotation(Test.class);
                if (ann == null) {
                    // Because of the before == null test, a BEFORE hook in a subclass wins and
                    // same-named methods higher up are not checked or warned about.
                    if (before == null && name.equals(BEFORE) && checkAcceptable(m, name)) {
                        before = new SimpleTestMethod(target, m, BEFORE);
                        m.setAccessible(true);
                    } else if (after == null && name.equals(AFTER) && checkAcceptable(m, name)) {
                        after = new SimpleTestMethod(target, m, AFTER);
                        m.setAccessible(true);
                    }
                } else if (checkAcceptable(m, name) && !methods.containsKey(name)) {
                    methods.put(name, new MethodData(m, ann.timeout(), ann.val()));
                    // An annotated method named BEFORE or AFTER stays a test and is not used as a
                    // hook; the warning says so.
                    for (String s : reserved)
                        if (name.equals(s))
                            out.printf("%s'%2$s' run as test, not as '%2$s' method%n", Tester.WARNING, name);
                }
            }
        } while ((cls = cls.getSuperclass()) != null);

        Collection<MethodData> data = methods.values();
        List<TestMethod> actual = new ArrayList<TestMethod>(data.size());
        for (MethodData md : data) {
            // A negative weight excludes the test, as the annotation allows.
            if (md.weight < 0)
                continue;
            // A negative timeout becomes 0, and TestMethod treats 0 as no limit by turning it into
            // Long.MAX_VALUE.
            long to = md.timeout;
            if (to < 0) {
                out.printf("%s'%s' has negative timeout; timeout value ignored%n", Tester.WARNING, md.method.getName());
                to = 0;
            }
            md.method.setAccessible(true);
            actual.add(new TestMethod(out, target, md.method, md.weight, to, before, after));
        }
        // The order follows HashMap iteration, not declaration order.
        return actual.toArray(new TestMethod[actual.size()]);
    }
}
