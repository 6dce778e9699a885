/*
 * Numeric option tied to a DictionaryHashCodeInspection instance; its validation rejects values
 * below 1 with a message and accepts the rest by returning null.
 */
package com.alvero.ak.p.inspections;

import com.alvero.ak.inspections.Inspection;

class BucketSizeThresholdOption extends Inspection.NumberOption {
  final DictionaryHashCodeInspection inspection;

  BucketSizeThresholdOption(DictionaryHashCodeInspection inspection, String prefix, int value, String postfix, String key) {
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
