/*
 * Marker annotation for parameters, kept at runtime so reflection can find it and shown in
 * Javadoc.
 */
package com.oblevex.justin.obscured;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
@Documented
public @interface RuntimeParameterAnnotation {}
