package com.alvero.ui;

public abstract class WizardPage<T> extends javax.swing.JPanel { }
