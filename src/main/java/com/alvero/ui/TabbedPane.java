package com.alvero.ui;

public class TabbedPane extends javax.swing.JPanel { }
