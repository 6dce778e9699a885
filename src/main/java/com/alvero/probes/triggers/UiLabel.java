package com.alvero.probes.triggers;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The text the trigger editor shows for a trigger class or a field. Only fields carrying it are
 * serialized (Serialization.getFields).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD})
public @interface UiLabel {
  String value();
}
