package com.alvero.ui.image;

import com.alvero.export.ReportName;
import com.alvero.ui.view.ViewComponent;

import org.jetbrains.annotations.Nullable;

/**
 * A view that the export writes as a PNG image, under its report name.
 */
public abstract class ImageComponent extends ViewComponent<Object> {
  @Nullable
  public abstract ReportName getMenuProvider();
}
