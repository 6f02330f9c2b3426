/*
 * Privileged action that looks up the class's no-argument constructor, including non-public ones,
 * and makes it accessible for reflection.
 */
package welrotia.grader;

import java.lang.reflect.Constructor;
import java.security.PrivilegedExceptionAction;

class GetConstructor implements PrivilegedExceptionAction<Constructor<?>> {
    private final Class<?> clazz;

    public GetConstructor(Class<?> cls) {
        clazz = cls;
    }

    @Override
    public Constructor<?> run() throws NoSuchMethodException {
        Constructor<?> result = clazz.getDeclaredConstructor();
        result.setAccessible(true);
        return result;
    }
}
