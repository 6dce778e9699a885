/*
 * Number option for NullFieldsInspection that accepts only instance counts of 2 or more; validate
 * returns the error text, or null when the value is accepted.
 */
package com.alvero.ak.p.inspections;

import com.alvero.ak.inspections.Inspection;

class InstanceCountParam extends Inspection.NumberOption
{
  InstanceCountParam( NullFieldsInspection inspection, String title, int defaultValue, String suffix,
      String optionKey )
  {
    inspection.super( title, defaultValue, suffix, optionKey );
  }

  @Override
  protected String validate( int value )
  {
    if ( value < 2 )
    {
      return "The instance count must be 2 or bigger";
    }

    return null;
  }
}
