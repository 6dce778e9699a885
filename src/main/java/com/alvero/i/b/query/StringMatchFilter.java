package com.alvero.i.b.query;

import com.alvero.ak.objects.ArrayTextDecoder;
import com.alvero.heapsnapshot.SnapshotNodes;
import com.alvero.snapshot2.BitMarkerIterator;
import com.alvero.heap.stats.BaseAttribute;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.util.PatternUtil;

import java.util.regex.Matcher;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class StringMatchFilter extends Filter {
  private final boolean checkDerived;
  @NotNull
  private final Matcher matcher;
  private final boolean matchNegative;
  private final boolean matchPositive;
  @NotNull
  private final ObjectNode set;
  private final String valueName;
  // a pattern that can never match
  public static final Matcher EMPTY_MATCHER = PatternUtil.compileRegex("$\u0000^");

  protected abstract void reportProgress(int i);

  public StringMatchFilter(@NotNull ObjectNode srcSet, @NotNull String regex, boolean ignoreCase, boolean multi, boolean match, boolean unmatch, String valueName, boolean checkDerived) {
    this(srcSet, PatternUtil.compile(regex, ignoreCase, multi), match, unmatch, valueName, checkDerived);
    if (srcSet == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    } else if (regex == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
  }

  public StringMatchFilter(@NotNull ObjectNode srcSet, @NotNull Matcher matcher, boolean match, boolean unmatch, @Nullable String valueName, boolean checkDerived) {
    if (srcSet == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    } else if (matcher == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    } else {
      this.set = srcSet;
      this.matcher = matcher;
      this.matchPositive = match;
      this.matchNegative = unmatch;
      this.valueName = valueName;
      this.checkDerived = checkDerived;
    }
  }

  @Override // com.alvero.i.b.query.Filter
  @NotNull
  public final ObjectNode evaluate(@NotNull HeapSnapshot heap) {
    boolean matches;
    boolean nonStringMatches;
    if (heap == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    ObjectNode out = heap.acquireMarker();
    int scanWindowSize = 1048576;
    ArrayTextDecoder arrayFiller = null;
    if (this.valueName != null) {
      arrayFiller = new ArrayTextDecoder(heap, scanWindowSize);
    }
    int i = 0;
    BitMarkerIterator it = this.set.iterator();
    while (it.advance()) {
      int objIndex = it.getMyValue();
      String str = heap.readString(objIndex, true);
      if (str != null) {
        boolean isString = heap.isStringInstance(objIndex);
        if (isString) {
          matches = this.matchPositive;
        } else {
          matches = false;
        }
        if (!isString) {
          nonStringMatches = this.matchNegative;
        } else {
          nonStringMatches = false;
        }
        if ((matches || nonStringMatches) && this.matcher.reset(str).find()) {
          out.mark(objIndex);
          matches = true;
        } else {
          matches = false;
        }
      } else if (this.valueName != null) {
        matches = false;
        if (arrayFiller.canDecode(objIndex)) {
          int length = heap.getArrayLength(objIndex, 0);
          if (length > scanWindowSize) {
            length = scanWindowSize;
          }
          String contents = arrayFiller.decodeText(this.valueName, objIndex, 0, length);
          if (contents != null && this.matcher.reset(contents).find()) {
            out.mark(objIndex);
            matches = true;
          }
        }
      } else {
        matches = false;
        SnapshotNodes externalNodes = heap.externalIndex;
        if (externalNodes != null && externalNodes.containsNode(objIndex)) {
          String nodeName = externalNodes.getName(objIndex);
          String className = externalNodes.getClassName(objIndex);
          if (this.matcher.reset(nodeName).find() || this.matcher.reset(className).find()) {
            out.mark(objIndex);
            matches = true;
          }
        }
      }
      if (!matches && this.checkDerived) {
        BaseAttribute attr = heap.getClassInfoOf(objIndex).getAttributes();
        if (attr != null) {
          String value2 = attr.getText(heap, objIndex);
          if (this.matcher.reset(value2).find()) {
            out.mark(objIndex);
          }
        }
      }
      if (i % 10000 == 0) {
        reportProgress(i);
      }
      i++;
    }
    if (out != null) {
      return out;
    }
    throw new IllegalStateException("Method must not return null");
  }
}
