// Stand-in for the host's SDK annotation, written from this project's callers.
package com.appiancorp.suiteapi.expression.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a function parameter that the expression's caller fills; the others the host hands in. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Parameter {
	boolean required() default true;
}
