/*
 * Number option for the deepest-objects depth limit. validate returns null for values of 1 or
 * more, and an error text for anything lower.
 */
package com.alvero.ak.p.inspections;

import com.alvero.ak.inspections.Inspection;

class DepthLimitOption extends Inspection.NumberOption {
  final DeepestObjectsInspection inspection;

  DepthLimitOption(DeepestObjectsInspection inspection, String beforeText,
                   int value, String afterText, String keyPostfix) {
    inspection.super(beforeText, value, afterText, keyPostfix);
    this.inspection = inspection;
  }

  @Override
  protected String validate(int value) {
    if (value < 1) {
      return "The value must be 1 or bigger";
    }
    return null;
  }
}
