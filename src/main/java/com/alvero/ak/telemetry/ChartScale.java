package com.alvero.ak.telemetry;

import com.alvero.util.Assertions;
import com.alvero.util.UnexpectedTypeException;

import org.jetbrains.annotations.NotNull;

/**
 * Auto-scaling of chart units.
 */
public final class ChartScale {
   @NotNull
   private final com.alvero.ak.ad.model.ChartScale unit;
   private long scale;

   public ChartScale(@NotNull com.alvero.ak.ad.model.ChartScale unit) {
      if (unit == null) {
         throw new IllegalArgumentException("Parameter 1 must not be null");
      } else {
         this.unit = unit;
         this.scale = unit.getDefaultScale();
      }
   }

   public long getScale() {
      return scale;
   }

   public void setScale(long value) {
      if (value < 0) {
         Assertions.assertionFailed();
      }
      scale = value;
   }

   /**
    * Rounds the value up, with some headroom, to a round upper bound for the chart. For percents always returns 100.
    *
    * @param value for which the ceiling is retrieved
    * @return round value above the provided value, or the current scale for zero
    */
   public long niceCeiling(long value) {
      if (value < 0) {
         Assertions.assertionFailed();
      }
      // Percent charts always span 0 to 100, and a zero value keeps the current scale.
      if (unit == com.alvero.ak.ad.model.ChartScale.PERCENT) {
         return 100;
      } else if (value == 0) {
         return scale;
      } else {
         long d;
         if (unit == com.alvero.ak.ad.model.ChartScale.ABSOLUTE || unit == com.alvero.ak.ad.model.ChartScale.ABSOLUTE_PER_SEC) {
            d = 1;
         } else if (unit == com.alvero.ak.ad.model.ChartScale.MS) {
            d = 1;
         } else if (unit == com.alvero.ak.ad.model.ChartScale.MKS) {
            d = 1;
         } else if (unit == com.alvero.ak.ad.model.ChartScale.BYTE || unit == com.alvero.ak.ad.model.ChartScale.BYTES_PER_SEC) {
            // Byte and scalable counts are normalised into a unit step d, so the rounding works on
            // small numbers.
            if (value < 1024) {
               d = 1;
            } else if (value < 1024 * 1024) {
               d = 1024;
            } else if (value < 1024 * 1024 * 1024) {
               d = 1024 * 1024;
            } else {
               d = 1024 * 1024 * 256;
            }
         } else if (unit == com.alvero.ak.ad.model.ChartScale.ABSOLUTE_SCALABLE || unit == com.alvero.ak.ad.model.ChartScale.ABSOLUTE_SCALABLE_PER_SEC) {
            if (value < 1000) {
               d = 1;
            } else if (value < 1000 * 1000) {
               d = 1000;
            } else {
               d = 1000 * 1000;
            }
         } else {
            throw new UnexpectedTypeException(unit);
         }
         //Take some reserve, normalize according of 'd' value, round up to some 'nice' value, return to 'true' scale 
         return roundUpNice((long) ((value / d) * 1.1)) * d;
      }
   }

   /**
    * Values below 10 snap to 2, 4 or 10. Larger values have everything below their two leading
    * digits dropped, then are raised to the next multiple of ten in those digits: 45 gives 50 and
    * 135 gives 200.
    */
   private static long roundUpNice(long l) {
      if (l < 2) {
         return 2;
      } else if (l < 4) {
         return 4;
      } else if (l < 10) {
         return 10;
      } else {
         double basis = Math.pow(10, (int) (Math.log10(l) + 1) - 2);
         int rough = (int) (l / basis);
         int clean = rough / 10 * 10 + (rough % 10 == 0 ? 0 : 10);
         return (long)(basis * clean);
      }
   }
}
