package com.alvero.heap.stats;

import com.alvero.i.b.column.BigDecimalValue;
import com.alvero.i.b.column.BigIntegerValue;
import com.alvero.i.b.column.CapacityAttribute;
import com.alvero.i.b.column.ColorRenderer;
import com.alvero.i.b.column.DateLikeAttribute;
import com.alvero.i.b.column.DateTimeRenderer;
import com.alvero.i.b.column.DecimalRenderer;
import com.alvero.i.b.column.FieldNameRenderer;
import com.alvero.i.b.column.HalfFloatRenderer;
import com.alvero.i.b.column.InstantAttribute;
import com.alvero.i.b.column.LocalDateTimeAttribute;
import com.alvero.i.b.column.LocalTimeAttribute;
import com.alvero.i.b.column.MethodRenderer;
import com.alvero.i.b.column.MethodSignatureRenderer;
import com.alvero.i.b.column.ObjectNameValue;
import com.alvero.i.b.column.OffsetAttribute;
import com.alvero.i.b.column.OptionalAttribute;
import com.alvero.i.b.column.StringValue;
import com.alvero.i.b.column.TextAttribute;
import com.alvero.i.b.column.ThreadInfoValue;
import com.alvero.i.b.column.UuidValue;
import com.alvero.i.b.column.WrapperValue;
import com.alvero.i.b.column.ZoneOffsetValue;
import com.alvero.i.b.column.ZonedDateTimeValue;
import com.alvero.ui.Spacing;
import com.alvero.ui.TextOutput;
import com.alvero.ui.TextStyles;

import java.util.function.BiFunction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The value an object of a well-known class stands for, such as the number of a boxed Integer or
 * the date of a LocalDate, read from the object's fields: shown after the object in the heap views,
 * searched and sorted by. Each class gets one, made by create when the class is linked.
 */
public abstract class BaseAttribute {
  @NotNull
  protected final ClassInfo classInfo;

  protected BaseAttribute(@NotNull ClassInfo classInfo) {
    this.classInfo = classInfo;
  }

  /**
   * Appends the value after what the output already holds.
   */
  public abstract void render(@NotNull TextOutput out, @NotNull HeapSnapshot snapshot, int objectId);

  /**
   * The value as plain text, "" when there is none.
   */
  @NotNull
  public abstract String getText(@NotNull HeapSnapshot snapshot, int objectId);

  @NotNull
  public abstract Comparable getSortKey(@NotNull HeapSnapshot snapshot, int objectId);

  /**
   * Whether the object is left out where references are listed; no value leaves it out.
   */
  public boolean isExcluded(@NotNull HeapSnapshot snapshot, int objectId) {
    return false;
  }

  /**
   * Categories the object's value falls in, listed under it in the outgoing references.
   */
  @NotNull
  public StatsCategory[] getCategories(@NotNull HeapSnapshot snapshot, int objectId) {
    return StatsCategory.EMPTY;
  }

  /**
   * The gap between what precedes and the value.
   */
  protected final void renderPrefix(@NotNull TextOutput out) {
    out.appendGap(Spacing.GAP_SMALL);
  }

  protected final void renderText(@NotNull TextOutput out, @NotNull String text) {
    renderPrefix(out);
    out.append(text, TextStyles.VALUE);
  }

  /**
   * Text for a referenced object: its own value if its class has one, else its class name; "null"
   * for no object.
   */
  @NotNull
  protected static String formatRef(@NotNull HeapSnapshot snapshot, int objectId) {
    if (objectId == 0) {
      return "null";
    }
    ClassInfo info = snapshot.getClassInfoOf(objectId);
    BaseAttribute attribute = info.getAttributes();
    String text = attribute != null ? attribute.getText(snapshot, objectId) : "";
    return text.isEmpty() ? info.getClassName() : text;
  }

  /**
   * The value reader for a class, looked up by the class's name and then its superclasses' names;
   * null for classes without one.
   */
  @Nullable
  public static BaseAttribute create(@NotNull ClassNameSet names, @NotNull ClassInfo classInfo) {
    return byClassNames(names, classInfo, BaseAttribute::forClass);
  }

  /**
   * What forClass gives for the class's own name, else for the first of its superclasses' names
   * that gives one (also FlowAnalysis.analyze); null if none does.
   */
  @Nullable
  public static <T> T byClassNames(@NotNull ClassNameSet names, @NotNull ClassInfo classInfo,
                                   @NotNull BiFunction<String, ClassInfo, T> forClass) {
    // The class's own name decides before the names of its superclasses.
    String own = classInfo.getSignature();
    T result = forClass.apply(own, classInfo);
    if (result != null) {
      return result;
    }
    for (String name : names.getNames()) {
      if (!name.equals(own)) {
        result = forClass.apply(name, classInfo);
        if (result != null) {
          return result;
        }
      }
    }
    return null;
  }

  @Nullable
  private static BaseAttribute forClass(@NotNull String name, @NotNull ClassInfo classInfo) {
    if (WrapperValue.isBoxedType(name)) {
      return new WrapperValue(classInfo);
    }
    switch (name) {
      case "java.math.BigDecimal":
        return new BigDecimalValue(classInfo);
      case "java.math.BigInteger":
        return new BigIntegerValue(classInfo);
      case "java.util.UUID":
        return new UuidValue(classInfo);
      case "java.time.Instant":
        return new InstantAttribute(classInfo);
      case "java.time.LocalDate":
        return new DateLikeAttribute.LocalDateAttribute(classInfo);
      case "java.time.MonthDay":
        return new DateLikeAttribute.MonthDayAttribute(classInfo);
      case "java.time.YearMonth":
        return new DateLikeAttribute.YearMonthAttribute(classInfo);
      case "java.time.LocalTime":
        return new LocalTimeAttribute(classInfo);
      case "java.time.LocalDateTime":
        return new LocalDateTimeAttribute(classInfo);
      case "java.time.OffsetDateTime":
        return new OffsetAttribute.OffsetDateTimeAttribute(classInfo);
      case "java.time.OffsetTime":
        return new OffsetAttribute.OffsetTimeAttribute(classInfo);
      case "java.time.ZonedDateTime":
        return new ZonedDateTimeValue(classInfo);
      case "java.time.ZoneOffset":
        return new ZoneOffsetValue(classInfo);
      case "java.util.OptionalInt":
      case "java.util.OptionalLong":
      case "java.util.OptionalDouble":
        return new OptionalAttribute(classInfo);
      case "java.util.concurrent.atomic.AtomicReference":
        return new TextAttribute(classInfo);
      case "java.lang.Thread":
        return new ThreadInfoValue(classInfo);
      case "java.lang.ThreadGroup":
        return new StringValue(classInfo, "name");
      case "java.io.File":
        return new StringValue(classInfo, "path");
      case "java.awt.Color":
        return new ColorRenderer(classInfo);
      case "java.lang.reflect.Method":
        return new MethodRenderer(classInfo);
      case "java.lang.reflect.Constructor":
        return new MethodSignatureRenderer(classInfo);
      case "java.lang.reflect.Field":
        return new FieldNameRenderer(classInfo);
      case "java.nio.DirectByteBuffer":
        return new CapacityAttribute(classInfo);
      case "System.Threading.Thread":
        return new ObjectNameValue(classInfo);
      case "System.DateTime":
        return new DateTimeRenderer(classInfo);
      case "System.Decimal":
        return new DecimalRenderer(classInfo);
      case "System.Half":
        return new HalfFloatRenderer(classInfo);
      default:
        return null;
    }
  }
}
