/*
 * Maps the eight Java primitive types between their one-letter signature characters, numeric type
 * IDs, names and sizes in bytes, and reads primitive values from a snapshot file. Lookups by
 * character or by ID use two arrays filled once in the constructor, and a missing entry throws
 * instead of returning null. readValue picks the width and signedness from the type character.
 * With readable set, it reads bytes in little-endian order instead of the big-endian order
 * RandomAccessFile uses.
 */
package com.alvero.heap.stats;

import com.alvero.snapshot2.ByteUtils;
import com.alvero.snapshot2.SnapshotException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class TypeSignatures {
  public static final class TypeInfo {
    public final char signatureChar;
    public final int typeId;
    @NotNull
    public final String myTypeName;
    /**
     * Size in bytes of one value, for example 8 for long and double.
     */
    public final int mySize;

    public TypeInfo(char signatureChar, int typeId, @NotNull String typeName, int size) {
      if (typeName == null) {
        throw new IllegalArgumentException("Parameter 3 must not be null");
      }
      this.signatureChar = signatureChar;
      this.typeId = typeId;
      this.myTypeName = typeName;
      this.mySize = size;
    }
  }

  @NotNull
  private final TypeInfo[] typesByChar;

  @NotNull
  private final TypeInfo[] typesById;

  public TypeSignatures(int pointerSize) {
    List<TypeInfo> infos = Arrays.asList(
        new TypeInfo('Z', 4, "boolean", 1),
        new TypeInfo('B', 8, "byte", 1),
        new TypeInfo('C', 5, "char", 2),
        new TypeInfo('S', 9, "short", 2),
        new TypeInfo('I', 10, "int", 4),
        new TypeInfo('F', 6, "float", 4),
        new TypeInfo('J', 11, "long", 8),
        new TypeInfo('D', 7, "double", 8));

    // Characters index the table directly, so only codes 0 to 127 can be looked up; IDs index a
    // 28-slot array in which only the eight IDs listed above are set.
    typesByChar = new TypeInfo[128];
    typesById = new TypeInfo[28];
    for (TypeInfo typeInfo : infos) {
      typesByChar[typeInfo.signatureChar] = typeInfo;
      typesById[typeInfo.typeId] = typeInfo;
    }
  }

  @NotNull
  public String getTypeName(char signatureChar) {
    String name = getTypeByChar(signatureChar).myTypeName;
    if (name == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return name;
  }

  @NotNull
  public TypeInfo getTypeByChar(char signatureChar) {
    // Characters outside the table and characters without an entry give the same Bad signature
    // error.
    if (signatureChar >= typesByChar.length) {
      throw new RuntimeException("Bad signature: " + signatureChar);
    }
    TypeInfo info = typesByChar[signatureChar];
    if (info == null) {
      throw new RuntimeException("Bad signature: " + signatureChar);
    }

    if (info == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return info;
  }

  @NotNull
  private TypeInfo getTypeById(@NotNull File file, int typeId) {
    if (file == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    TypeInfo info = null;
    // IDs that are out of range or have no entry are reported as a SnapshotException naming the
    // file.
    if (typeId >= 0 && typeId < typesById.length) {
      info = typesById[typeId];
    }
    if (info == null) {
      throw new SnapshotException(file, "invalid type ID: " + typeId);
    }

    if (info == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return info;
  }

  public char getArrayElementChar(@NotNull String melodyClassTypeName) {
    if (melodyClassTypeName == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    // Accepts names such as int[] or long[,], meaning a primitive name followed by brackets that
    // hold only commas; for long[,] the base is long and the result is J, while String[], int[][]
    // or int[3] give 0.
    int charIndex = melodyClassTypeName.indexOf('[');
    if (charIndex == -1 || !melodyClassTypeName.endsWith("]")) {
      return 0;
    }
    for (int i = charIndex + 1; i < melodyClassTypeName.length() - 1; ++i) {
      char currentChar = melodyClassTypeName.charAt(i);
      if (currentChar != ',') {
        return 0;
      }
    }
    String baseTypeName = melodyClassTypeName.substring(0, charIndex);
    // Linear scan of all 128 slots, comparing only the eight that are filled.
    for (TypeInfo info : typesByChar) {
      if (info != null) {
        if (baseTypeName.equals(info.myTypeName)) {
          return info.signatureChar;
        }
      }
    }
    return 0;
  }

  public char getTypeChar(@NotNull File file, int typeId) {
    if (file == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    return getTypeById(file, typeId).signatureChar;
  }

  public int getTypeSize(@NotNull File file, int typeId) {
    if (file == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    return getTypeById(file, typeId).mySize;
  }

  public static long readValue(char type, RandomAccessFile raf, boolean readable) throws IOException {
    switch (type) {
      // Case labels are character codes: 90 is Z, 66 B, 83 S, 67 C, 73 I, 74 J; Z is normalized to
      // 0 or 1, and C is read as an unsigned 16-bit value.
      case 90:
        return raf.readByte() != 0 ? 1L : 0L;
      case 66:
        return raf.readByte();
      case 83:
        return readShort(raf, readable);
      case 67:
        return readUnsignedShort(raf, readable);
      case 73:
        return readInt(raf, readable);
      case 74:
        return readLong(raf, readable);

      // OR-ing 32 gives the lowercase letters b, s, i and j, which select unsigned reads of the
      // same width; j still returns the full 64 bits.
      case 66 | 32:
        return raf.readUnsignedByte();
      case 83 | 32:
        return readUnsignedShort(raf, readable);
      case 73 | 32:
        return readUnsignedInt(raf, readable);
      case 74 | 32:
        return readLong(raf, readable);

      // Both p and P read 4 bytes as unsigned, and both q and Q read 8 bytes.
      case 'p':
        return readUnsignedInt(raf, readable);
      case 'q':
        return readLong(raf, readable);
      case 'P':
        return readUnsignedInt(raf, readable);
      case 'Q':
        return readLong(raf, readable);

      // Float and double are returned as their raw bit patterns, not converted to numbers.
      case 70: // float
        return readInt(raf, readable);

      case 68: // double
        return readLong(raf, readable);
      default:
        throw new RuntimeException("Bad signature: " + type);
    }
  }

  private static long readLong(RandomAccessFile raf, boolean readable) throws IOException {
    if (!readable) {
      return raf.readLong();
    }
    // With readable set, the long is built by ByteUtils.composeLong from two consecutive
    // little-endian ints.
    return ByteUtils.composeLong(readInt(raf, true), readInt(raf, true));
  }

  private static int readInt(RandomAccessFile raf, boolean readable) throws IOException {
    if (!readable) {
      return raf.readInt();
    }
    // Little-endian, low byte first; only the last byte is read signed, so its sign fills the top
    // bits, and bytes 01 00 00 80 give 0x80000001.
    return raf.readUnsignedByte()
        | (raf.readUnsignedByte() << 8)
        | (raf.readUnsignedByte() << 16)
        | (raf.readByte() << 24);
  }

  private static long readUnsignedInt(RandomAccessFile raf, boolean readable) throws IOException {
    // Masking to 32 bits gives a range of 0 to 4294967295, so 0x80000001 becomes 2147483649.
    return ((long) readInt(raf, readable)) & 0xffffffffL;
  }

  private static int readShort(RandomAccessFile raf, boolean readable) throws IOException {
    if (!readable) {
      return raf.readShort();
    }
    // The same little-endian scheme for 16 bits: bytes 00 80 give -32768, which readUnsignedShort
    // masks to 32768.
    return raf.readUnsignedByte() | (raf.readByte() << 8);
  }

  private static int readUnsignedShort(RandomAccessFile raf, boolean readable) throws IOException {
    return readShort(raf, readable) & 0xffff;
  }

  public int getTypeSizeOf(char typeChar) {
    return getTypeByChar(typeChar).mySize;
  }
}
