package com.alvero;

import com.alvero.agent.AgentPaths;
import com.alvero.util.Bitness;
import com.alvero.util.UnexpectedTypeException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * JNI bindings. The library loads in the static initializer, so a load failure surfaces on first
 * use of the class as ExceptionInInitializerError, and later uses fail with NoClassDefFoundError.
 */
public final class Natives {

  public static final int LEVEL_ONE = 1;
  public static final int LEVEL_TWO = 2;
  public static final int LEVEL_THREE = 3;
  /**
   * Three states: null means no attempt yet, true means loaded, false means the attempt failed.
   */
  private static Boolean libraryLoaded;

  static {
    loadNativeLibrary();
  }

  /**
   * Loads the native library on first call; throws if it could not be loaded.
   */
  public static void loadNativeLibrary() {
    if (libraryLoaded != null && libraryLoaded) return;

    Throwable t = null;

    // Loading is attempted at most once. After a failure, later calls throw again without
    // retrying, and no cause is attached because t stays null.
    if (libraryLoaded == null) {
      try {
        System.load(AgentPaths.getAgentPath(AgentPaths.is64BitJvm()));
        libraryLoaded = true;
      } catch (Throwable th) {
        libraryLoaded = false;
        t = th;
      }
    }

    if (!libraryLoaded) {
      // The path is rebuilt from the same flag that was used for loading, so the message names the
      // file that was tried.
      String message = "Cannot load " + AgentPaths.getAgentPath(AgentPaths.is64BitJvm());
      throw new RuntimeException(message, t);
    }
  }

  /**
   * Static synchronized natives all lock Natives.class, so calls to them never overlap one
   * another.
   */
  @NotNull
  public static synchronized native String getHostId();

  @NotNull
  public static synchronized native String getHostName();

  public static synchronized native boolean matchHostId(String hostId, boolean useCache);

  @NotNull
  public static native String getEvalId();

  public static native int tryToken(@NotNull String input);

  private native static boolean is64BitMachineImpl();

  @Nullable
  private static Boolean is64BitMachine = null;

  public static boolean is64BitMachine() {
    if (is64BitMachine == null) {
      // The native query runs only on the first call, and later calls return the cached value.
      is64BitMachine = is64BitMachineImpl();
    }
    return is64BitMachine;
  }

  @NotNull
  public static native String validateStartupOptions(@NotNull String options);

  private static native int getProcessBitnessImpl(int pid);

  @NotNull
  public static Bitness getProcessBitness(int pid) {
    // On a 32-bit machine every process is reported as 32-bit. On macOS every process is reported
    // as 64-bit without asking the native side. Elsewhere a native result of 32 or 64 is mapped,
    // and any other value gives UNKNOWN.
    if (!is64BitMachine()) {
      return Bitness._32;
    }

    if (AppConfig.IS_MAC) {
      return Bitness._64;
    }

    int bits = getProcessBitnessImpl(pid);
    return (bits == 32) ? (Bitness._32) :
               ((bits == 64) ? (Bitness._64) :
                    (Bitness.UNKNOWN));
  }

  @Nullable
  public static native String getProcessOwner(int pid);

  public static native void createMutex();

  @Nullable
  public static synchronized native int[] fillMarked(int command);

  @NotNull
  public static synchronized native String getSessionNameFromMarker(int pid);

  @NotNull
  public static synchronized native String getSessionNameByCommandLine(int pid);

  @NotNull
  public static String getSessionName(int pid) {
    // The marker name wins. An empty result means no marker, and only then is the name taken from
    // the command line and returned as is.
    String sessionName = getSessionNameFromMarker(pid);
    if (!sessionName.isEmpty()) {
      return sessionName;
    }

    sessionName = getSessionNameByCommandLine(pid);
    return sessionName;
  }

  @NotNull
  public static synchronized native String getProcessPathByPid(int pid);

  @NotNull
  public static native String getCommandLineByPid(int pid);

  @NotNull
  public static native int[] getSpecialJavaPids();

  public static native boolean isLivePid(int pid);

  @NotNull
  public static native String getPlatformTempDir();

  public static native int getPid();

  public static native int getFreePort(int fromPort, int endPort);

  public static native void f0m(long dbKey, @NotNull int[] key, int[] shallowSize, int[] minRetainedSize);

  public static native void f0o(long dbKey, @NotNull int[] ids, int stackTraceId, int fieldId, int[] minRetainedSize, int[] retainedSizeDirectChildren);

  public static native void f(long dbKey, int[] key, int[] value);

  public static native void fStrong(long dbKey, int[] objectsToAdd, int[] keysToAdd, int[] strongFieldsToRemove, int objectCount, int keyCount);

  public static native void deleteDatabaseImpl(long dbKey);

  public static native String getStorageStatisticsImpl(long storage);

  public static native long createStorage(int cacheKiB);

  public static native void deleteStorage(long storage);

  public static native void setAllocatorImpl(long storage, int index, int stackTraceId, int threadId, long timeStampNs);

  public static native int getGenerationImpl(long storage, int index);

  public static native void setGenerations(long storage, int[] indices, int[] generations, int count);

  public static native int getRefCountImpl(long storage, int index);

  public static native void setNewRefCount(long storage, int index, int rc);

  public static native int getRefImpl(long storage, int index, int indexOfRef);

  public static native void setRefImpl(long storage, int index, int indexOfRef, int refIndex);

  public static native void setRefs(long storage, int[] indices, int[] indicesOfRef, int[] refIndices, int n);

  public static native long getPrimitiveDataPositionImpl(long storage, int index);

  public static native void setPrimitiveDataPositions(long storage, int[] indices, long[] positions, int count);

  public static native long getOIDImpl(long storage, int index);

  public static native void setOIDs(long storage, int[] indices, long[] oids, int count);

  public static native int getCrc32(long storage, int index);

  public static native void setCrc32(long storage, int[] indices, int[] crcs, int count);

  public static native int getAllocatorFrameImpl(long storage, int index);

  public static native int getAllocatorTrnImpl(long storage, int index);

  public static native long getAllocatorTimestampMs(long storage, int index);

  public static native int getArrayLengthImpl(long storage, int index);

  public static native void setArrayLengths(long storage, int[] arrays, int[] length, int n);

  public static native void computeDominatorsImpl(@NotNull String input, @NotNull String output, @NotNull String tempDir,
                                                  @NotNull Runnable runnable, long storage, int[] listToPutWeakOut,
                                                  int[] listToPutWeakInboundSourceOut);

  public static native int getDominatorImpl(long storage, int index);

  public static native void readLongArrayFromFile(@NotNull String fileName, long[] array);

  public static native boolean matches(String s, String overwritingPattern);

  public static native String validateMethodPattern(String value);

  public static native String getWinRegStringValue(int hKey, String subKeyName, String valueName, boolean wowWowKey);

  public static native void setWinRegStringValue(String subKeyName, String valueName, String value, boolean wowWowKey);

  public static native int createWinRegKey(String subKeyName, boolean wowWowKey);

  public static native void deleteWinRegValue(String subKeyName, String valueName, boolean wowWowKey);

  public static native void messageToLogFile(String message);

  public static native byte[] retransformClass(String name, byte[] bytes);

  public static native boolean isAdministrator();

  @Nullable
  public static Integer runAsAdministrator(@NotNull String program, @NotNull String commandLineOptions,
                                           boolean showUserInterface, boolean waitForCompletionElevated) {
    // A null native result is passed through as null. Otherwise the array must hold exactly one
    // element, and any other length throws with that length.
    int[] result = runAsAdministratorImpl(program, commandLineOptions, showUserInterface, waitForCompletionElevated);
    if (result == null) {
      return null;
    }
    
    if (result.length != 1) {
      throw new UnexpectedTypeException(result.length);
    }

    return result[0];
  }

  @Nullable
  private static native int[] runAsAdministratorImpl(@NotNull String program, @NotNull String commandLineOptions,
                                                     boolean showUserInterface, boolean waitForCompletionElevated);

  @NotNull
  public static native String getLogFilePath();

  public static native long getOtherProcessCpuTimeNs(int pid);

  public static native long getTimeNsForTracing();

  public static native long getSystemPhysicalMemorySize();

  @NotNull
  public static native String getPlatform();

  public static native int dc(@NotNull String className, @NotNull String methodName, @NotNull String classFileName, @NotNull String bytecodeFileName);

  public static native int getProcessID(long jniEnv);

  public static native int getXResolutionWindowsImpl();

  public static native long getFieldId(@NotNull Class<?> receiver, @NotNull String fieldName, @NotNull String signature, boolean printError);

  @Nullable
  public static native Object getFieldObjectValue(@Nullable Class<?> receiver, @Nullable Object object, long fieldId);

  public static native void setFieldObjectValue(@Nullable Class<?> receiver, @Nullable Object object, long fieldId,
                                                @Nullable Object value);

  public static native long getFieldPrimValue(@Nullable Class<?> receiver, @Nullable Object object, long fieldId, int jniType);

  public static native void setFieldPrimValue(@Nullable Class<?> receiver, @Nullable Object object, long fieldId, int jniType, long value);

  public static native long getMethodId(@NotNull Class<?> receiver, @NotNull String name, @NotNull String signature, boolean printError);

  public static native Object callObjectMethod(@Nullable Class<?> receiver, @Nullable Object object, long methodId, long va_list,
                                               @NotNull Object[] params, @Nullable long[] retFieldValue);

  public static native long callPrimOrVoidMethod(@Nullable Class<?> receiver, @Nullable Object object, long methodId, long va_list,
                                                 int numberOfParams, @NotNull Object[] params, @Nullable long[] retFieldValue);

  public static native long createDatabase();

  @NotNull
  public static native String dmapdcm(@NotNull byte[] key, boolean debug);

  public static native void satacdcm(@NotNull String key);
}
