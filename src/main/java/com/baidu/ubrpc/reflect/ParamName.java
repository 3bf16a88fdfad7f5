/*
 * Attaches a name to a method parameter, kept at runtime for reflection.
 */
package com.baidu.ubrpc.reflect;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface ParamName {
	String value();
}
