package com.alvero.ak.p.inspections;

import com.alvero.ak.inspections.Inspection;

/**
 * Minimum number of elements a map (hash map distribution) or dictionary (dictionary hash codes)
 * needs in order to be checked. Values below 5 are rejected; null means accepted.
 */
class MinSizeOption extends Inspection.NumberOption {
   final Inspection owner;

   MinSizeOption(Inspection owner, String summaryPrefix, int value, String summaryPostfix, String optionKey) {
      owner.super(summaryPrefix, value, summaryPostfix, optionKey);
      this.owner = owner;
   }

   @Override
   protected String validate(int value) {
      // Sizes below 5 are rejected, so the default of 15 passes validation.
      return value < 5 ? "The value must be 5 or bigger" : null;
   }
}
