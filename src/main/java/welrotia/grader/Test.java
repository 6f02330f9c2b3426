package welrotia.grader;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The annotation <code>Test</code> can be used to conveniently associate a
 * timeout (in ms) and a value to a test method. If no timeout is provided, a
 * default 1000 ms is used, which may not be appropriate for all tests. Methods
 * without this annotation are not run as tests.
 * 
 */

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface Test {
	// In milliseconds. 0 means no limit; a negative value is treated as 0, with a warning.
	public long timeout() default 1000;

	// Weight of the test, one unit by default; a negative value excludes it.
	public double val() default 1.0;
}
