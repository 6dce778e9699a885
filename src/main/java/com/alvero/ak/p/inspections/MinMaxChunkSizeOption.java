/*
 * Validates the hash map inspection's option for the minimum largest-chunk size, accepting 1 or
 * more.
 */
package com.alvero.ak.p.inspections;

import com.alvero.ak.inspections.Inspection;

class MinMaxChunkSizeOption extends Inspection.NumberOption {
   final HashMapDistributionInspection owner;

   MinMaxChunkSizeOption(HashMapDistributionInspection owner, String summaryPrefix, int value, String summaryPostfix, String optionKey) {
      // The qualified super call binds owner as the enclosing Inspection instance of this inner
      // option class.
      owner.super(summaryPrefix, value, summaryPostfix, optionKey);
      this.owner = owner;
   }

   @Override
   protected String validate(int value) {
      return value < 1 ? "The value must be 1 or bigger" : null;
   }
}
