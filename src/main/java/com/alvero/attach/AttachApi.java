package com.alvero.attach;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marker annotation for types, retained in class files only
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.CLASS)
public @interface AttachApi {
}
