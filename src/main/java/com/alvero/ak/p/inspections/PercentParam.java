package com.alvero.ak.p.inspections;

import com.alvero.ak.inspections.Inspection;

/**
 * Accepts 0 to 100 inclusive. A null result from validate means the value is accepted.
 */
class PercentParam extends Inspection.NumberOption
{
  PercentParam( NullFieldsInspection inspection, String title, int defaultValue, String suffix,
      String optionKey )
  {
    // NumberOption is an inner class, so its enclosing instance is supplied through
    // inspection.super.
    inspection.super( title, defaultValue, suffix, optionKey );
  }

  @Override
  protected String validate( int value )
  {
    if ( value < 0 )
    {
      return "The percents must be 0 or bigger";
    }

    if ( value > 100 )
    {
      return "The percents must not be bigger than 100";
    }

    return null;
  }
}
