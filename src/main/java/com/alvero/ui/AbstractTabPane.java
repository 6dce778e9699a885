package com.alvero.ui;

public class AbstractTabPane extends javax.swing.JPanel { }
