// Stand-in for the host's SDK annotation, written from this project's callers.
package com.appiancorp.suiteapi.expression.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Puts a function class in the host's own scripting-functions category. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AppianScriptingFunctionsCategory {
}
