package com.alvero.ui;

public class PanelBuilder extends javax.swing.JPanel { }
