package com.alvero.ak.p.inspections;

import com.alvero.ak.inspections.Inspection;

class MinSizeOption extends Inspection.IntOption {
  final DictionaryHashCodeInspection inspection;

  MinSizeOption(DictionaryHashCodeInspection inspection, String prefix, int value, String postfix, String key) {
    inspection.super(prefix, value, postfix, key);
    this.inspection = inspection;
  }

  @Override
  protected String validateValue(int value) {
    // Sizes below 5 are rejected, so the default of 15 passes validation.
    if (value < 5) {
      return "The value must be 5 or bigger";
    }
    return null;
  }
}
