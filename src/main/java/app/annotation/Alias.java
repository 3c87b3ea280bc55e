/*
 * Runtime-retained annotation carrying a required name and optional alternate names.
 */
package app.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Alias {

	String value();
	String[] alternate() default {};
}
