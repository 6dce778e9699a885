/*
 * Gives each chart series style four properties: whether series stack, which baseline they use,
 * whether the area is filled, and the stroke width. The line styles use a 1.5 stroke and the
 * histogram styles 3.0. Only ABSOLUTE_LINE and NON_FILLED_HISTOGRAM report isStacked false, and
 * only the three histogram styles report isFilled true.
 */
package com.alvero.ak.ad.graph;

import org.jetbrains.annotations.NotNull;

public enum GraphStyle {

  ADDITIVE_LINE {
    @Override
    public final boolean isStacked() {
      return true;
    }

    @Override
    @NotNull
    public final Baseline getBaseline() {
      return Baseline.ADDITIVE;
    }

    @Override
    public final boolean isFilled() {
      return false;
    }

    @Override
    public final float getStrokeWidth() {
      return 1.5f;
    }
  },
  DOMINATING_LINE {
    @Override
    public final boolean isStacked() {
      return true;
    }

    @Override
    @NotNull
    public final Baseline getBaseline() {
      return Baseline.DOMINATING;
    }

    @Override
    public final boolean isFilled() {
      return false;
    }

    @Override
    public final float getStrokeWidth() {
      return 1.5f;
    }
  },
  ABSOLUTE_LINE {
    @Override
    public final boolean isStacked() {
      return false;
    }

    @Override
    @NotNull
    public final Baseline getBaseline() {
      return Baseline.ABSOLUTE;
    }

    @Override
    public final boolean isFilled() {
      return false;
    }

    @Override
    public final float getStrokeWidth() {
      return 1.5f;
    }
  },
  FILLED_HISTOGRAM {
    @Override
    public final boolean isStacked() {
      return true;
    }

    @Override
    @NotNull
    public final Baseline getBaseline() {
      return Baseline.ABSOLUTE;
    }

    @Override
    public final boolean isFilled() {
      return true;
    }

    @Override
    public final float getStrokeWidth() {
      return 3.0f;
    }
  },
  FILLED_HISTOGRAM_ADDITIVE {
    @Override
    public final boolean isStacked() {
      return true;
    }

    @Override
    @NotNull
    public final Baseline getBaseline() {
      return Baseline.ADDITIVE;
    }

    @Override
    public final boolean isFilled() {
      return true;
    }

    @Override
    public final float getStrokeWidth() {
      return 3.0f;
    }
  },
  NON_FILLED_HISTOGRAM {
    @Override
    public final boolean isStacked() {
      return false;
    }

    @Override
    @NotNull
    public final Baseline getBaseline() {
      return Baseline.ABSOLUTE;
    }

    @Override
    public final boolean isFilled() {
      return true;
    }

    @Override
    public final float getStrokeWidth() {
      return 3.0f;
    }
  };

  /**
   * ADDITIVE is used by ADDITIVE_LINE and FILLED_HISTOGRAM_ADDITIVE, DOMINATING only by
   * DOMINATING_LINE, and ABSOLUTE by the rest. This enum is package-private although getBaseline
   * is public.
   */
  enum Baseline {
    ABSOLUTE,
    ADDITIVE,
    DOMINATING
  }

  /**
   * Each constant overrides all four abstract methods, and a new constant must do the same to
   * compile.
   */
  public abstract boolean isStacked();

  @NotNull
  public abstract Baseline getBaseline();

  public abstract boolean isFilled();

  public abstract float getStrokeWidth();
}
