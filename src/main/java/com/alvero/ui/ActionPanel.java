package com.alvero.ui;

public abstract class ActionPanel<T extends javax.swing.JComponent> extends javax.swing.JPanel { }
