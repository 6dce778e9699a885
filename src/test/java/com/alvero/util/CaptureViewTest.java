package com.alvero.util;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CaptureViewTest {
  @Test
  void countsEachClassOnceUnderItsLoader() {
    // As ClassLoaderView fills it: three instances of class 7 and one of class 8, all in loader 5.
    CaptureView classesWithInstances = new CaptureView();
    for (int classId : new int[] {7, 7, 8, 7}) classesWithInstances.add(5, classId);
    classesWithInstances.add(6, 7);
    assertEquals(2, classesWithInstances.count(5));
    assertEquals(1, classesWithInstances.count(6));
    assertEquals(0, classesWithInstances.count(9));
  }
}
