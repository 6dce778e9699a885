package com.alvero.ui;

public class PathField extends javax.swing.JPanel { }
