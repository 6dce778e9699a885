/*
 * Validates the minimum referrer count option of the highly referenced objects inspection,
 * accepting 2 or more.
 */
package com.alvero.ak.p.inspections;

import com.alvero.ak.inspections.Inspection;

class MinParentCountOption extends Inspection.NumberOption {
   final HighlyReferencedInspection owner;

   MinParentCountOption(HighlyReferencedInspection owner, String summaryPrefix, int value, String summaryPostfix, String optionKey) {
      // The qualified super call makes owner the enclosing Inspection instance of this inner
      // option class.
      owner.super(summaryPrefix, value, summaryPostfix, optionKey);
      this.owner = owner;
   }

   @Override
   protected String validate(int value) {
      return value < 2 ? "The value must be 2 or bigger" : null;
   }
}
