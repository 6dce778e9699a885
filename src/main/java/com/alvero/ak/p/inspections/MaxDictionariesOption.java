/*
 * Numeric option tied to a DictionaryHashCodeInspection instance that accepts only values of 1 or
 * more, returning an error message for anything smaller.
 */
package com.alvero.ak.p.inspections;

import com.alvero.ak.inspections.Inspection;

class MaxDictionariesOption extends Inspection.NumberOption {
  final DictionaryHashCodeInspection inspection;

  MaxDictionariesOption(DictionaryHashCodeInspection inspection, String prefix, int value, String postfix, String key) {
    inspection.super(prefix, value, postfix, key);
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
