package com.alvero.ui;

public abstract class CellRendererBase<T> extends TextBuilder implements com.alvero.ak.table.CellEditorFactory<T> { public CellRendererBase() { super(LabelKind.RENDERER); } }
