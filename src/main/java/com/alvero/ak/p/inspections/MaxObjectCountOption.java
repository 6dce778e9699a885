package com.alvero.ak.p.inspections;

import com.alvero.ak.inspections.Inspection;

class MaxObjectCountOption extends Inspection.IntOption {
  final DeepestObjectsInspection inspection;

  MaxObjectCountOption(DeepestObjectsInspection inspection, String beforeText,
                       int value, String afterText, String keyPostfix) {
    this.inspection = inspection;
    // Qualified superclass constructor call, needed because IntOption is an inner class of
    // Inspection.
    inspection.super(beforeText, value, afterText, keyPostfix);
  }

  @Override
  protected String validate(int value) {
    // Values below 1 are rejected with a message, and null means the value is accepted.
    if (value < 1) {
      return "The value must be 1 or bigger";
    }
    return null;
  }
}
