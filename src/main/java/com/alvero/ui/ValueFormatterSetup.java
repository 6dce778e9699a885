/*
 * Reads the static INSTANCE field of java.text.DontCareFieldPosition by reflection and stores it
 * in ValueFormatter.fieldPosition. Any failure, such as the class being absent or inaccessible, is
 * logged as a warning and ignored.
 */
package com.alvero.ui;

import com.alvero.util.FieldAccessor;
import com.alvero.util.Logger2.Log;

import java.text.FieldPosition;

public final class ValueFormatterSetup {
  public static void setup() {
    try {
      final Class c = Class.forName("java.text.DontCareFieldPosition");
      final FieldAccessor<FieldPosition> constant = new FieldAccessor<FieldPosition>(c, "INSTANCE");
      final FieldPosition instance = constant.get(null);

      com.alvero.ak.telemetry.ValueFormatter.fieldPosition = instance;
    } catch (final Throwable t) {
      Log.warn("Cannot setup ValueFormatter", t);
    }
  }
}
