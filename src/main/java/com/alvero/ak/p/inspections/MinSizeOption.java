package com.alvero.ak.p.inspections;

import com.alvero.ak.inspections.Inspection;

/**
 * Minimum number of elements a map needs in order to be checked. Values below 5 are rejected; null
 * means accepted.
 */
class MinSizeOption extends Inspection.NumberOption {
   final HashMapDistributionInspection owner;

   MinSizeOption(HashMapDistributionInspection owner, String summaryPrefix, int value, String summaryPostfix, String extra) {
      owner.super(summaryPrefix, value, summaryPostfix, extra);
      this.owner = owner;
   }

   @Override
   protected String validate(int value) {
      return value < 5 ? "The value must be 5 or bigger" : null;
   }
}
