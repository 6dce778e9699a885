package com.alvero.ui;

public class TabContainer extends javax.swing.JPanel { }
