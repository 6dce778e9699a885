package com.alvero.component;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Scope;

/**
 * Dagger scope annotation: a binding created once per session subcomponent.
 */
@Retention(RetentionPolicy.RUNTIME)
@Scope
public @interface Singleton {}
