package com.alvero.ui;

public interface WizardStep<T> { }
