// Stand-in for the dhroid library's view injection annotation (net.duohuo.dhroid.ioc.annotation.InjectView).
package net.duohuo.dhroid.ioc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field that {@link net.duohuo.dhroid.ioc.InjectUtil#inject(Object)} sets to the view with
 * {@link #id()}. When {@link #click()} names a method taking a View, clicks on that view call it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface InjectView {
	int id() default -1;

	String click() default "";
}
