/*
 * Collects the signatures of a class and all of its superclasses by following super indexes
 * upward. A membership check therefore tells whether the class is, or extends, a type with that
 * signature.
 */
package com.alvero.heap.stats;

import java.util.HashSet;

import org.jetbrains.annotations.NotNull;

public final class ClassNameSet
{
  protected final HashSet<String> names;
  
  ClassNameSet(@NotNull NativeHeapSnapshot snapshot, @NotNull ClassInfo classInfo)
  {
    names = new HashSet();
    
    ClassInfo currentClass = classInfo;
    for (;;) {
      names.add(currentClass.getSignature());
      
      int superClassId = currentClass.getSuperIndex();
      // A super index of 0 ends the walk at the top of the hierarchy.
      if (superClassId == 0) {
        break;
      }
      currentClass = snapshot.getClassInfo(superClassId);
    }
  }
  
  public boolean containsName(@NotNull String name)
  {
    return names.contains(name);
  }
  
  public HashSet<String> getNames()
  {
    return names;
  }
}
