// Stand-in for the dhroid library's object injection annotation (net.duohuo.dhroid.ioc.annotation.Inject).
package net.duohuo.dhroid.ioc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field that {@link net.duohuo.dhroid.ioc.InjectUtil#inject(Object)} fills from the
 * {@link net.duohuo.dhroid.ioc.IocContainer}, by {@link #name()} when one is given, else by the
 * field's type.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Inject {
	String name() default "";
}
