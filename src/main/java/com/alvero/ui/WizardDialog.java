package com.alvero.ui;

public class WizardDialog { }
