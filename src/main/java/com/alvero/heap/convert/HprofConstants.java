/*
 * Integer codes for HPROF record tags, heap-dump root and object sub-tags, and field value types,
 * which the converter code shares as plain ints. Several of the codes carry only numeric names.
 */
package com.alvero.heap.convert;

public interface HprofConstants {
  int TAG_STRING = 0x01;
  int TAG_LOAD_CLASS = 0x02;
  int TAG_STACK_FRAME = 0x04;
  int TAG_STACK_TRACE = 0x05;
  int TAG_START_THREAD = 0x0a;
  int TAG_HEAP_DUMP = 0x0c;
  int TAG_HEAP_DUMP_SEGMENT = 0x1c;
  int TAG_HEAP_DUMP_END = 0x2c;
  int TAG_CPU_SAMPLES = 0x0d;
  int TAG_CONTROL_SETTINGS = 0x0e;
  /**
   * HprofConverter skips records with this tag, payload included, so none of them appear in its
   * plain output.
   */
  int TAG_ALVERO_EXTENSION = 0x25;

  int MASK_BYTE = 0xff;

  // root constants
  int ROOT_JNI_GLOBAL = 0x01;
  int ROOT_JNI_LOCAL = 0x02;
  int ROOT_JAVA_FRAME = 0x03;
  int ROOT_NATIVE_STACK = 0x04;
  int ROOT_STICKY_CLASS = 0x05;
  int ROOT_THREAD_BLOCK = 0x06;
  int ROOT_MONITOR_USED = 0x07;
  int ROOT_THREAD_OBJECT = 0x08;

  // heap object constants
  int CLASS_DUMP = 0x20;
  int INSTANCE_DUMP = 0x21;
  int OBJECT_ARRAY_DUMP = 0x22;
  int PRIMITIVE_ARRAY_DUMP = 0x23;

  int SUBTAG_36 = 0x24;
  int SUBTAG_37 = 0x25;
  int SUBTAG_38 = 0x26;
  int SUBTAG_39 = 0x27;

  // HProf Field types
  int TYPE_OBJECT = 0x02;
  int TYPE_BOOLEAN = 0x04;
  int TYPE_CHAR = 0x05;
  int TYPE_FLOAT = 0x06;
  int TYPE_DOUBLE = 0x07;
  int TYPE_BYTE = 0x08;
  int TYPE_SHORT = 0x09;
  int TYPE_INT = 0x0a;
  int TYPE_LONG = 0x0b;
  int TYPE_CODE_12 = 0x0c;
  int TYPE_CODE_13 = 0x0d;
  int TYPE_CODE_14 = 0x0e;
  int TYPE_CODE_15 = 0x0f;
  int TYPE_CODE_16 = 0x10;
  int TYPE_CODE_17 = 0x11;
  int TYPE_CODE_18 = 0x12;
  int TYPE_CODE_19 = 0x13;

  int FLAG_1 = 0x01;
  int FLAG_2 = 0x02;
  int FLAG_4 = 0x04;
  int FLAG_8 = 0x08;
  int FLAG_16 = 0x10;
  int MASK_FE = 0xfe;

  int CODE_137 = 0x89;
  int CODE_138 = 0x8a;
  int CODE_139 = 0x8b;
  int CODE_140 = 0x8c;
  int CODE_141 = 0x8d;
  int CODE_142 = 0x8e;
  int CODE_144 = 0x90;
  int CODE_195 = 0xc3;
}
