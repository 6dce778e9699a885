package com.alvero.ak.p.inspections;

import com.alvero.ak.inspections.Inspection;

/**
 * Limits how many objects (deepest objects) or maps (hash map distribution) are listed. validate
 * returns null to accept a value, or an error text.
 */
class MaxObjectCountOption extends Inspection.NumberOption {
  final Inspection inspection;

  MaxObjectCountOption(Inspection inspection, String beforeText,
                       int value, String afterText, String keyPostfix) {
    // Qualified superclass constructor call, needed because NumberOption is an inner class of
    // Inspection.
    inspection.super(beforeText, value, afterText, keyPostfix);
    this.inspection = inspection;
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
