package com.alvero.ak.p.inspections;

import com.alvero.ak.inspections.Inspection;

/**
 * Limits how many maps are listed. validate returns null to accept a value, or an error text.
 */
class MaxObjectCountOption extends Inspection.NumberOption {
   final HashMapDistributionInspection owner;

   MaxObjectCountOption(HashMapDistributionInspection owner, String summaryPrefix, int value, String summaryPostfix, String extra) {
      // The qualified super call is required because NumberOption is an inner class; owner
      // provides the enclosing instance.
      owner.super(summaryPrefix, value, summaryPostfix, extra);
      this.owner = owner;
   }

   @Override
   protected String validate(int value) {
      return value < 1 ? "The value must be 1 or bigger" : null;
   }
}
