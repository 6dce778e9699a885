package com.alvero.ui;

public class TabbedPane2 extends javax.swing.JPanel { public enum TabPlacement { TOP_AND_BOTTOM, LEFT_AND_RIGHT } public TabbedPane2(TabPlacement p) {} }
