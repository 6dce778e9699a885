package com.alvero.ui;

public abstract class ColumnCalculator<T> implements com.alvero.ak.table.CellEditorFactory<T> { public enum FormatMode { VALUE_AS_IS } }
