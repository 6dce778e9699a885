/*
 * Supplies the finished inspection results that HeapInspection shows and counts.
 */
package com.alvero.ak.p.inspections;

interface ResultProvider {
  HeapInspection.InspectionResult[] getResults();
}
