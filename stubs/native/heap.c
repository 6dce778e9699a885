/*
 * Stand-in for the heap part of the profiler's native library (com.alvero.Natives): the per-object
 * storage behind a loaded heap snapshot (references, OIDs, array lengths, primitive data
 * positions, generations, allocators, CRC32 values, dominators), the reachability passes over the
 * reference graph (reachable, strong, retained sets), and the dominator computer: Lengauer-Tarjan
 * over the graph written to the input file by computeDominatorsImpl.
 *
 * Object ids run from 1 to the count given to createStorage; id 0 means "no object". Reference
 * slot 0 of an object holds its class; a reference list grows when a slot past its end is written
 * (a negative value only makes room for the slot).
 *
 * Dominator input file (little endian): int32 'DCI1', int32 nodeCount, int64 edgeCount, then for
 * each node 0..nodeCount-1 an int32 out-degree followed by that many int32 targets. Node 0 is a
 * virtual root whose edges are the GC roots. Output file: int32 'DCO1', int32 nodeCount, then one
 * int32 immediate dominator per node, 0 for the virtual root, for objects it dominates directly and
 * for objects it does not reach.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define DC_IN_MAGIC 0x31494344  /* "DCI1" */
#define DC_OUT_MAGIC 0x314f4344 /* "DCO1" */

typedef struct {
  int32_t size;       /* valid ids are 0..size-1 */
  int32_t *refCount;
  int32_t *refCap;
  int32_t **refs;
  int64_t *oids;
  int64_t *primPos;
  int32_t *arrayLen;
  int32_t *generation;
  int32_t *crc;
  int32_t *allocFrame;
  int32_t *allocThread;
  int64_t *allocTime;
  int32_t *dominator;
  int64_t refTotal;
} Storage;

typedef struct {
  int32_t id;
} Database;

static Storage *S(jlong handle) { return (Storage *) (intptr_t) handle; }

static int valid(Storage *s, jint index) { return s != NULL && index >= 0 && index < s->size; }

static void throwNew(JNIEnv *env, const char *cls, const char *msg) {
  jclass c = (*env)->FindClass(env, cls);
  if (c != NULL) (*env)->ThrowNew(env, c, msg);
}

static void *zalloc(size_t count, size_t size) {
  void *p = calloc(count == 0 ? 1 : count, size);
  if (p == NULL) {
    fprintf(stderr, "heap storage: out of native memory\n");
    abort();
  }
  return p;
}

/* ---------------------------------------------------------------- storage */

JNIEXPORT jlong JNICALL Java_com_alvero_Natives_createStorage(JNIEnv *env, jclass cls, jint objectCount) {
  (void) env; (void) cls;
  if (objectCount < 0) return 0;
  Storage *s = zalloc(1, sizeof(Storage));
  s->size = objectCount + 1;
  s->refCount = zalloc(s->size, sizeof(int32_t));
  s->refCap = zalloc(s->size, sizeof(int32_t));
  s->refs = zalloc(s->size, sizeof(int32_t *));
  s->primPos = zalloc(s->size, sizeof(int64_t));
  s->arrayLen = zalloc(s->size, sizeof(int32_t));
  for (int32_t i = 0; i < s->size; i++) s->arrayLen[i] = -1;
  s->generation = zalloc(s->size, sizeof(int32_t));
  s->crc = zalloc(s->size, sizeof(int32_t));
  s->dominator = zalloc(s->size, sizeof(int32_t));
  return (jlong) (intptr_t) s;
}

JNIEXPORT void JNICALL Java_com_alvero_Natives_deleteStorage(JNIEnv *env, jclass cls, jlong storage) {
  (void) env; (void) cls;
  Storage *s = S(storage);
  if (s == NULL) return;
  for (int32_t i = 0; i < s->size; i++) free(s->refs[i]);
  free(s->refs); free(s->refCount); free(s->refCap);
  free(s->oids); free(s->primPos); free(s->arrayLen); free(s->generation); free(s->crc);
  free(s->allocFrame); free(s->allocThread); free(s->allocTime); free(s->dominator);
  free(s);
}

static void resizeRefs(Storage *s, int32_t index, int32_t count) {
  if (count > s->refCap[index]) {
    int32_t cap = s->refCap[index] < 4 ? 4 : s->refCap[index];
    while (cap < count) cap *= 2;
    int32_t *p = realloc(s->refs[index], (size_t) cap * sizeof(int32_t));
    if (p == NULL) {
      fprintf(stderr, "heap storage: out of native memory\n");
      abort();
    }
    memset(p + s->refCap[index], 0, (size_t) (cap - s->refCap[index]) * sizeof(int32_t));
    s->refs[index] = p;
    s->refCap[index] = cap;
  } else if (count < s->refCount[index]) {
    memset(s->refs[index] + count, 0, (size_t) (s->refCount[index] - count) * sizeof(int32_t));
  }
  s->refTotal += count - s->refCount[index];
  s->refCount[index] = count;
}

/* A negative value only makes room for the slot. */
static void setRef(Storage *s, int32_t index, int32_t value, int32_t slot) {
  if (!valid(s, index) || slot < 0) return;
  if (slot >= s->refCount[index]) resizeRefs(s, index, slot + 1);
  if (value >= 0) s->refs[index][slot] = value;
}

static int32_t getRef(Storage *s, int32_t index, int32_t slot) {
  if (!valid(s, index) || slot < 0 || slot >= s->refCount[index]) return 0;
  return s->refs[index][slot];
}

JNIEXPORT jint JNICALL Java_com_alvero_Natives_getRefCountImpl(JNIEnv *env, jclass cls, jlong storage, jint index) {
  (void) env; (void) cls;
  Storage *s = S(storage);
  return valid(s, index) ? s->refCount[index] : 0;
}

JNIEXPORT void JNICALL Java_com_alvero_Natives_setNewRefCount(JNIEnv *env, jclass cls, jlong storage, jint index, jint rc) {
  (void) env; (void) cls;
  Storage *s = S(storage);
  if (valid(s, index) && rc >= 0) resizeRefs(s, index, rc);
}

JNIEXPORT jint JNICALL Java_com_alvero_Natives_getRefImpl(JNIEnv *env, jclass cls, jlong storage, jint index, jint slot) {
  (void) env; (void) cls;
  return getRef(S(storage), index, slot);
}

/* Java passes (object, referenced object, slot). */
JNIEXPORT void JNICALL Java_com_alvero_Natives_setRefImpl(JNIEnv *env, jclass cls, jlong storage, jint index, jint value, jint slot) {
  (void) env; (void) cls;
  setRef(S(storage), index, value, slot);
}

JNIEXPORT void JNICALL Java_com_alvero_Natives_setRefs(JNIEnv *env, jclass cls, jlong storage, jintArray indices, jintArray values,
                                                       jintArray slots, jint n) {
  (void) cls;
  Storage *s = S(storage);
  jint *ix = (*env)->GetIntArrayElements(env, indices, NULL);
  jint *vs = (*env)->GetIntArrayElements(env, values, NULL);
  jint *sl = (*env)->GetIntArrayElements(env, slots, NULL);
  for (jint i = 0; i < n; i++) setRef(s, ix[i], vs[i], sl[i]);
  (*env)->ReleaseIntArrayElements(env, slots, sl, JNI_ABORT);
  (*env)->ReleaseIntArrayElements(env, values, vs, JNI_ABORT);
  (*env)->ReleaseIntArrayElements(env, indices, ix, JNI_ABORT);
}

JNIEXPORT jlong JNICALL Java_com_alvero_Natives_getPrimitiveDataPositionImpl(JNIEnv *env, jclass cls, jlong storage, jint index) {
  (void) env; (void) cls;
  Storage *s = S(storage);
  return valid(s, index) ? s->primPos[index] : 0;
}

JNIEXPORT void JNICALL Java_com_alvero_Natives_setPrimitiveDataPositions(JNIEnv *env, jclass cls, jlong storage, jintArray indices,
                                                                         jlongArray positions, jint count) {
  (void) cls;
  Storage *s = S(storage);
  jint *ix = (*env)->GetIntArrayElements(env, indices, NULL);
  jlong *ps = (*env)->GetLongArrayElements(env, positions, NULL);
  for (jint i = 0; i < count; i++) if (valid(s, ix[i])) s->primPos[ix[i]] = ps[i];
  (*env)->ReleaseLongArrayElements(env, positions, ps, JNI_ABORT);
  (*env)->ReleaseIntArrayElements(env, indices, ix, JNI_ABORT);
}

JNIEXPORT jlong JNICALL Java_com_alvero_Natives_getOIDImpl(JNIEnv *env, jclass cls, jlong storage, jint index) {
  (void) env; (void) cls;
  Storage *s = S(storage);
  return valid(s, index) && s->oids != NULL ? s->oids[index] : 0;
}

JNIEXPORT void JNICALL Java_com_alvero_Natives_setOIDs(JNIEnv *env, jclass cls, jlong storage, jintArray indices, jlongArray oids, jint count) {
  (void) cls;
  Storage *s = S(storage);
  if (s == NULL) return;
  if (s->oids == NULL) s->oids = zalloc(s->size, sizeof(int64_t));
  jint *ix = (*env)->GetIntArrayElements(env, indices, NULL);
  jlong *os = (*env)->GetLongArrayElements(env, oids, NULL);
  for (jint i = 0; i < count; i++) if (valid(s, ix[i])) s->oids[ix[i]] = os[i];
  (*env)->ReleaseLongArrayElements(env, oids, os, JNI_ABORT);
  (*env)->ReleaseIntArrayElements(env, indices, ix, JNI_ABORT);
}

JNIEXPORT jint JNICALL Java_com_alvero_Natives_getCrc32(JNIEnv *env, jclass cls, jlong storage, jint index) {
  (void) env; (void) cls;
  Storage *s = S(storage);
  return valid(s, index) ? s->crc[index] : 0;
}

JNIEXPORT void JNICALL Java_com_alvero_Natives_setCrc32(JNIEnv *env, jclass cls, jlong storage, jintArray indices, jintArray crcs, jint count) {
  (void) cls;
  Storage *s = S(storage);
  jint *ix = (*env)->GetIntArrayElements(env, indices, NULL);
  jint *cs = (*env)->GetIntArrayElements(env, crcs, NULL);
  for (jint i = 0; i < count; i++) if (valid(s, ix[i])) s->crc[ix[i]] = cs[i];
  (*env)->ReleaseIntArrayElements(env, crcs, cs, JNI_ABORT);
  (*env)->ReleaseIntArrayElements(env, indices, ix, JNI_ABORT);
}

JNIEXPORT jint JNICALL Java_com_alvero_Natives_getGenerationImpl(JNIEnv *env, jclass cls, jlong storage, jint index) {
  (void) env; (void) cls;
  Storage *s = S(storage);
  return valid(s, index) ? s->generation[index] : 0;
}

JNIEXPORT void JNICALL Java_com_alvero_Natives_setGenerations(JNIEnv *env, jclass cls, jlong storage, jintArray indices, jintArray generations,
                                                              jint count) {
  (void) cls;
  Storage *s = S(storage);
  jint *ix = (*env)->GetIntArrayElements(env, indices, NULL);
  jint *gs = (*env)->GetIntArrayElements(env, generations, NULL);
  for (jint i = 0; i < count; i++) if (valid(s, ix[i])) s->generation[ix[i]] = gs[i];
  (*env)->ReleaseIntArrayElements(env, generations, gs, JNI_ABORT);
  (*env)->ReleaseIntArrayElements(env, indices, ix, JNI_ABORT);
}

JNIEXPORT jint JNICALL Java_com_alvero_Natives_getArrayLengthImpl(JNIEnv *env, jclass cls, jlong storage, jint index) {
  (void) env; (void) cls;
  Storage *s = S(storage);
  return valid(s, index) ? s->arrayLen[index] : -1;
}

JNIEXPORT void JNICALL Java_com_alvero_Natives_setArrayLengths(JNIEnv *env, jclass cls, jlong storage, jintArray arrays, jintArray lengths, jint n) {
  (void) cls;
  Storage *s = S(storage);
  jint *ix = (*env)->GetIntArrayElements(env, arrays, NULL);
  jint *ls = (*env)->GetIntArrayElements(env, lengths, NULL);
  for (jint i = 0; i < n; i++) if (valid(s, ix[i])) s->arrayLen[ix[i]] = ls[i];
  (*env)->ReleaseIntArrayElements(env, lengths, ls, JNI_ABORT);
  (*env)->ReleaseIntArrayElements(env, arrays, ix, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_alvero_Natives_setAllocatorImpl(JNIEnv *env, jclass cls, jlong storage, jint index, jint stackTraceId,
                                                                jint threadId, jlong timeStamp) {
  (void) env; (void) cls;
  Storage *s = S(storage);
  if (!valid(s, index)) return;
  if (s->allocFrame == NULL) {
    s->allocFrame = zalloc(s->size, sizeof(int32_t));
    s->allocThread = zalloc(s->size, sizeof(int32_t));
    s->allocTime = zalloc(s->size, sizeof(int64_t));
  }
  s->allocFrame[index] = stackTraceId;
  s->allocThread[index] = threadId;
  s->allocTime[index] = timeStamp;
}

JNIEXPORT jint JNICALL Java_com_alvero_Natives_getAllocatorFrameImpl(JNIEnv *env, jclass cls, jlong storage, jint index) {
  (void) env; (void) cls;
  Storage *s = S(storage);
  return valid(s, index) && s->allocFrame != NULL ? s->allocFrame[index] : 0;
}

JNIEXPORT jint JNICALL Java_com_alvero_Natives_getAllocatorTrnImpl(JNIEnv *env, jclass cls, jlong storage, jint index) {
  (void) env; (void) cls;
  Storage *s = S(storage);
  return valid(s, index) && s->allocThread != NULL ? s->allocThread[index] : 0;
}

JNIEXPORT jlong JNICALL Java_com_alvero_Natives_getAllocatorTimestampMs(JNIEnv *env, jclass cls, jlong storage, jint index) {
  (void) env; (void) cls;
  Storage *s = S(storage);
  return valid(s, index) && s->allocTime != NULL ? s->allocTime[index] : 0;
}

JNIEXPORT jint JNICALL Java_com_alvero_Natives_getDominatorImpl(JNIEnv *env, jclass cls, jlong storage, jint index) {
  (void) env; (void) cls;
  Storage *s = S(storage);
  return valid(s, index) ? s->dominator[index] : 0;
}

JNIEXPORT jstring JNICALL Java_com_alvero_Natives_getStorageStatisticsImpl(JNIEnv *env, jclass cls, jlong storage) {
  (void) cls;
  Storage *s = S(storage);
  char text[512];
  if (s == NULL) return (*env)->NewStringUTF(env, "storage: none");
  int64_t arrays = 0, withData = 0;
  for (int32_t i = 1; i < s->size; i++) {
    if (s->arrayLen[i] != -1) arrays++;
    if (s->primPos[i] != 0) withData++;
  }
  int64_t bytes = (int64_t) s->size * (4 + 4 + (int64_t) sizeof(int32_t *) + 8 + 4 + 4 + 4 + 4) + s->refTotal * 4;
  if (s->oids != NULL) bytes += (int64_t) s->size * 8;
  if (s->allocFrame != NULL) bytes += (int64_t) s->size * 16;
  snprintf(text, sizeof text,
           "storage: objects=%d refs=%lld arrays=%lld with_data=%lld oids=%s allocators=%s approx_bytes=%lld",
           s->size - 1, (long long) s->refTotal, (long long) arrays, (long long) withData,
           s->oids != NULL ? "yes" : "no", s->allocFrame != NULL ? "yes" : "no", (long long) bytes);
  return (*env)->NewStringUTF(env, text);
}

/* ------------------------------------------------------------- databases */

JNIEXPORT jlong JNICALL Java_com_alvero_Natives_createDatabase(JNIEnv *env, jclass cls) {
  (void) env; (void) cls;
  static int32_t nextId = 1;
  Database *db = zalloc(1, sizeof(Database));
  db->id = nextId++;
  return (jlong) (intptr_t) db;
}

JNIEXPORT void JNICALL Java_com_alvero_Natives_deleteDatabaseImpl(JNIEnv *env, jclass cls, jlong dbKey) {
  (void) env; (void) cls;
  free((Database *) (intptr_t) dbKey);
}

/* ------------------------------------------------------ reachability sets */

/* A bit set in Java's layout: bit i in word i >> 5. */
static int bitGet(const jint *words, jsize wordCount, int32_t i) {
  return (i >> 5) < wordCount && (words[i >> 5] & (1u << (i & 31))) != 0;
}

static void bitSet(jint *words, jsize wordCount, int32_t i) {
  if ((i >> 5) < wordCount) words[i >> 5] |= (jint) (1u << (i & 31));
}

typedef struct {
  const jint *pairs; /* (class id, slot) pairs whose links are not followed */
  jsize pairCount;
  int32_t finalizerId;
  int32_t unfinalizedSlot;
} LinkFilter;

static int followed(Storage *s, const LinkFilter *f, int32_t obj, int32_t slot) {
  if (f == NULL) return 1;
  if (f->finalizerId != 0 && obj == f->finalizerId && slot == f->unfinalizedSlot) return 0;
  int32_t classId = getRef(s, obj, 0);
  if (classId == 0) return 1;
  for (jsize i = 0; i + 1 < f->pairCount; i += 2) {
    if (f->pairs[i] == classId && f->pairs[i + 1] == slot) return 0;
  }
  return 1;
}

/*
 * Marks in `visited` every object reachable from the objects on the stack, not entering objects
 * set in `blocked` (may be NULL) and skipping links the filter drops. The stack holds `top`
 * entries and has room for s->size entries.
 */
static void walk(Storage *s, uint8_t *visited, const uint8_t *blocked, const LinkFilter *filter, int32_t *stack, int32_t top) {
  while (top > 0) {
    int32_t v = stack[--top];
    int32_t rc = s->refCount[v];
    for (int32_t k = 0; k < rc; k++) {
      int32_t w = s->refs[v][k];
      if (w <= 0 || w >= s->size || visited[w]) continue;
      if (blocked != NULL && blocked[w]) continue;
      if (!followed(s, filter, v, k)) continue;
      visited[w] = 1;
      stack[top++] = w;
    }
  }
}

static int32_t pushRoot(Storage *s, uint8_t *visited, const uint8_t *blocked, int32_t *stack, int32_t top, int32_t id) {
  if (id <= 0 || id >= s->size || visited[id]) return top;
  if (blocked != NULL && blocked[id]) return top;
  visited[id] = 1;
  stack[top++] = id;
  return top;
}

static void reachableFromRoots(Storage *s, const jint *roots, jsize rootCount, const uint8_t *blocked, uint8_t *visited) {
  int32_t *stack = zalloc(s->size, sizeof(int32_t));
  int32_t top = 0;
  for (jsize i = 0; i < rootCount; i++) top = pushRoot(s, visited, blocked, stack, top, roots[i]);
  walk(s, visited, blocked, NULL, stack, top);
  free(stack);
}

static void writeBits(JNIEnv *env, jintArray words, const uint8_t *marks, int32_t size) {
  jsize wordCount = (*env)->GetArrayLength(env, words);
  jint *w = (*env)->GetIntArrayElements(env, words, NULL);
  for (int32_t i = 1; i < size; i++) if (marks[i]) bitSet(w, wordCount, i);
  (*env)->ReleaseIntArrayElements(env, words, w, 0);
}

/* Everything reachable from the roots, over all references. */
JNIEXPORT void JNICALL Java_com_alvero_Natives_f(JNIEnv *env, jclass cls, jlong storage, jintArray roots, jintArray resultWords) {
  (void) cls;
  Storage *s = S(storage);
  if (s == NULL) return;
  uint8_t *visited = zalloc(s->size, 1);
  jsize rootCount = (*env)->GetArrayLength(env, roots);
  jint *r = (*env)->GetIntArrayElements(env, roots, NULL);
  reachableFromRoots(s, r, rootCount, NULL, visited);
  (*env)->ReleaseIntArrayElements(env, roots, r, JNI_ABORT);
  writeBits(env, resultWords, visited, s->size);
  free(visited);
}

/* Strongly reachable from the objects set in rootWords: referent links and the unfinalized slot are not followed. */
JNIEXPORT void JNICALL Java_com_alvero_Natives_fStrong(JNIEnv *env, jclass cls, jlong storage, jintArray rootWords, jintArray resultWords,
                                                       jintArray referentPairs, jint finalizerId, jint unfinalizedSlot) {
  (void) cls;
  Storage *s = S(storage);
  if (s == NULL) return;
  uint8_t *visited = zalloc(s->size, 1);
  int32_t *stack = zalloc(s->size, sizeof(int32_t));
  int32_t top = 0;
  jsize wordCount = (*env)->GetArrayLength(env, rootWords);
  jint *rw = (*env)->GetIntArrayElements(env, rootWords, NULL);
  for (int32_t i = 1; i < s->size; i++) if (bitGet(rw, wordCount, i)) top = pushRoot(s, visited, NULL, stack, top, i);
  (*env)->ReleaseIntArrayElements(env, rootWords, rw, JNI_ABORT);
  LinkFilter filter;
  filter.pairCount = (*env)->GetArrayLength(env, referentPairs);
  jint *pairs = (*env)->GetIntArrayElements(env, referentPairs, NULL);
  filter.pairs = pairs;
  filter.finalizerId = finalizerId;
  filter.unfinalizedSlot = unfinalizedSlot;
  walk(s, visited, NULL, &filter, stack, top);
  (*env)->ReleaseIntArrayElements(env, referentPairs, pairs, JNI_ABORT);
  writeBits(env, resultWords, visited, s->size);
  free(stack);
  free(visited);
}

/*
 * Retained set of `set`: the set itself and what it reaches, less what the roots reach without
 * passing through the set.
 */
static void retainedSet(JNIEnv *env, Storage *s, uint8_t *set, jintArray roots, jintArray resultWords) {
  uint8_t *outside = zalloc(s->size, 1);
  jsize rootCount = (*env)->GetArrayLength(env, roots);
  jint *r = (*env)->GetIntArrayElements(env, roots, NULL);
  reachableFromRoots(s, r, rootCount, set, outside);
  (*env)->ReleaseIntArrayElements(env, roots, r, JNI_ABORT);

  uint8_t *fromSet = zalloc(s->size, 1);
  int32_t *stack = zalloc(s->size, sizeof(int32_t));
  int32_t top = 0;
  for (int32_t i = 1; i < s->size; i++) if (set[i]) top = pushRoot(s, fromSet, NULL, stack, top, i);
  walk(s, fromSet, outside, NULL, stack, top);
  for (int32_t i = 1; i < s->size; i++) if (outside[i] && !set[i]) fromSet[i] = 0;
  writeBits(env, resultWords, fromSet, s->size);
  free(stack);
  free(fromSet);
  free(outside);
}

JNIEXPORT void JNICALL Java_com_alvero_Natives_f0m(JNIEnv *env, jclass cls, jlong storage, jintArray setWords, jintArray roots,
                                                   jintArray resultWords) {
  (void) cls;
  Storage *s = S(storage);
  if (s == NULL) return;
  uint8_t *set = zalloc(s->size, 1);
  jsize wordCount = (*env)->GetArrayLength(env, setWords);
  jint *w = (*env)->GetIntArrayElements(env, setWords, NULL);
  for (int32_t i = 1; i < s->size; i++) set[i] = (uint8_t) bitGet(w, wordCount, i);
  (*env)->ReleaseIntArrayElements(env, setWords, w, JNI_ABORT);
  retainedSet(env, s, set, roots, resultWords);
  free(set);
}

JNIEXPORT void JNICALL Java_com_alvero_Natives_f0o(JNIEnv *env, jclass cls, jlong storage, jintArray ids, jint from, jint to, jintArray roots,
                                                   jintArray resultWords) {
  (void) cls;
  Storage *s = S(storage);
  if (s == NULL) return;
  uint8_t *set = zalloc(s->size, 1);
  jint *is = (*env)->GetIntArrayElements(env, ids, NULL);
  for (jint i = from; i < to; i++) if (is[i] > 0 && is[i] < s->size) set[is[i]] = 1;
  (*env)->ReleaseIntArrayElements(env, ids, is, JNI_ABORT);
  retainedSet(env, s, set, roots, resultWords);
  free(set);
}

/* ------------------------------------------------------------ dominators */

static int writeInt32(FILE *f, int32_t v) {
  uint8_t b[4] = {(uint8_t) v, (uint8_t) (v >> 8), (uint8_t) (v >> 16), (uint8_t) (v >> 24)};
  return fwrite(b, 1, 4, f) == 4;
}

static int writeInt64(FILE *f, int64_t v) {
  return writeInt32(f, (int32_t) (v & 0xffffffff)) && writeInt32(f, (int32_t) (v >> 32));
}

static int readInt32(FILE *f, int32_t *v) {
  uint8_t b[4];
  if (fread(b, 1, 4, f) != 4) return 0;
  *v = (int32_t) ((uint32_t) b[0] | (uint32_t) b[1] << 8 | (uint32_t) b[2] << 16 | (uint32_t) b[3] << 24);
  return 1;
}

static int readInt64(FILE *f, int64_t *v) {
  int32_t lo, hi;
  if (!readInt32(f, &lo) || !readInt32(f, &hi)) return 0;
  *v = (int64_t) (((uint64_t) (uint32_t) hi << 32) | (uint32_t) lo);
  return 1;
}

/* Writes the graph of the objects marked in reachable (edges among them) with the virtual root 0. */
static int writeDominatorInput(Storage *s, const char *path, const jint *roots, jsize rootCount, const jint *reach, jsize reachWords) {
  FILE *f = fopen(path, "wb");
  if (f == NULL) return 0;
  int64_t edges = 0;
  for (jsize i = 0; i < rootCount; i++) if (roots[i] > 0 && roots[i] < s->size) edges++;
  for (int32_t v = 1; v < s->size; v++) {
    if (!bitGet(reach, reachWords, v)) continue;
    for (int32_t k = 0; k < s->refCount[v]; k++) {
      int32_t w = s->refs[v][k];
      if (w > 0 && w < s->size && bitGet(reach, reachWords, w)) edges++;
    }
  }
  int ok = writeInt32(f, DC_IN_MAGIC) && writeInt32(f, s->size) && writeInt64(f, edges);
  int32_t rootEdges = 0;
  for (jsize i = 0; i < rootCount; i++) if (roots[i] > 0 && roots[i] < s->size) rootEdges++;
  ok = ok && writeInt32(f, rootEdges);
  for (jsize i = 0; ok && i < rootCount; i++) if (roots[i] > 0 && roots[i] < s->size) ok = writeInt32(f, roots[i]);
  for (int32_t v = 1; ok && v < s->size; v++) {
    int32_t degree = 0;
    int in = bitGet(reach, reachWords, v);
    if (in) {
      for (int32_t k = 0; k < s->refCount[v]; k++) {
        int32_t w = s->refs[v][k];
        if (w > 0 && w < s->size && bitGet(reach, reachWords, w)) degree++;
      }
    }
    ok = writeInt32(f, degree);
    if (!in) continue;
    for (int32_t k = 0; ok && k < s->refCount[v]; k++) {
      int32_t w = s->refs[v][k];
      if (w > 0 && w < s->size && bitGet(reach, reachWords, w)) ok = writeInt32(f, w);
    }
  }
  if (fclose(f) != 0) ok = 0;
  return ok;
}

static int readDominatorOutput(Storage *s, const char *path) {
  FILE *f = fopen(path, "rb");
  if (f == NULL) return 0;
  int32_t magic, n;
  int ok = readInt32(f, &magic) && magic == DC_OUT_MAGIC && readInt32(f, &n) && n == s->size;
  for (int32_t v = 0; ok && v < n; v++) {
    int32_t d;
    ok = readInt32(f, &d) && d >= 0 && d < n;
    if (ok) s->dominator[v] = d;
  }
  fclose(f);
  return ok;
}

JNIEXPORT void JNICALL Java_com_alvero_Natives_computeDominatorsImpl(JNIEnv *env, jclass cls, jstring input, jstring output, jstring tempDir,
                                                                     jobject runnable, jlong storage, jintArray roots,
                                                                     jintArray reachableWords) {
  (void) cls; (void) tempDir;
  Storage *s = S(storage);
  if (s == NULL) {
    throwNew(env, "java/lang/IllegalStateException", "no heap storage");
    return;
  }
  const char *inPath = (*env)->GetStringUTFChars(env, input, NULL);
  jsize rootCount = (*env)->GetArrayLength(env, roots);
  jint *r = (*env)->GetIntArrayElements(env, roots, NULL);
  jsize reachWords = (*env)->GetArrayLength(env, reachableWords);
  jint *reach = (*env)->GetIntArrayElements(env, reachableWords, NULL);
  int ok = writeDominatorInput(s, inPath, r, rootCount, reach, reachWords);
  (*env)->ReleaseIntArrayElements(env, reachableWords, reach, JNI_ABORT);
  (*env)->ReleaseIntArrayElements(env, roots, r, JNI_ABORT);
  (*env)->ReleaseStringUTFChars(env, input, inPath);
  if (!ok) {
    throwNew(env, "java/lang/RuntimeException", "cannot write the dominator input file");
    return;
  }

  jclass runnableClass = (*env)->GetObjectClass(env, runnable);
  jmethodID run = (*env)->GetMethodID(env, runnableClass, "run", "()V");
  if (run == NULL) return;
  (*env)->CallVoidMethod(env, runnable, run);
  if ((*env)->ExceptionCheck(env)) return;

  const char *outPath = (*env)->GetStringUTFChars(env, output, NULL);
  ok = readDominatorOutput(s, outPath);
  (*env)->ReleaseStringUTFChars(env, output, outPath);
  if (!ok) throwNew(env, "java/lang/RuntimeException", "cannot read the dominator output file");
}

/* The vertex with the least semidominator on the compressed path from v, compressing it on the way. */
static int32_t eval(int32_t v, int32_t *ancestor, int32_t *label, const int32_t *semi, int32_t *path) {
  if (ancestor[v] == -1) return v;
  int32_t depth = 0;
  int32_t u = v;
  while (ancestor[ancestor[u]] != -1) {
    path[depth++] = u;
    u = ancestor[u];
  }
  while (depth > 0) {
    int32_t x = path[--depth];
    int32_t a = ancestor[x];
    if (semi[label[a]] < semi[label[x]]) label[x] = label[a];
    ancestor[x] = ancestor[a];
  }
  return label[v];
}

/*
 * Lengauer-Tarjan with path compression over the graph of the input file, from node 0.
 * Returns 0 on success.
 */
static int computeIdoms(int32_t n, const int64_t *start, const int32_t *targets, int32_t *idom) {
  int32_t *semi = zalloc(n, sizeof(int32_t));
  int32_t *vertex = zalloc(n, sizeof(int32_t));
  int32_t *parent = zalloc(n, sizeof(int32_t));
  int32_t *ancestor = zalloc(n, sizeof(int32_t));
  int32_t *label = zalloc(n, sizeof(int32_t));
  int32_t *dom = zalloc(n, sizeof(int32_t));
  int32_t *bucketHead = zalloc(n, sizeof(int32_t));
  int32_t *bucketNext = zalloc(n, sizeof(int32_t));
  int64_t *nextEdge = zalloc(n, sizeof(int64_t));
  int32_t *stack = zalloc(n, sizeof(int32_t));
  int64_t m = start[n];

  /* predecessors, in compressed rows */
  int64_t *predStart = zalloc((size_t) n + 1, sizeof(int64_t));
  int32_t *preds = zalloc((size_t) (m == 0 ? 1 : m), sizeof(int32_t));
  for (int64_t e = 0; e < m; e++) predStart[targets[e] + 1]++;
  for (int32_t v = 0; v < n; v++) predStart[v + 1] += predStart[v];
  int64_t *fill = zalloc(n, sizeof(int64_t));
  for (int32_t v = 0; v < n; v++) {
    for (int64_t e = start[v]; e < start[v + 1]; e++) {
      int32_t w = targets[e];
      preds[predStart[w] + fill[w]++] = v;
    }
  }
  free(fill);

  for (int32_t v = 0; v < n; v++) {
    semi[v] = -1; /* unvisited */
    ancestor[v] = -1;
    label[v] = v;
    bucketHead[v] = -1;
    idom[v] = 0;
  }

  /* iterative depth-first numbering from node 0 */
  int32_t count = 0;
  int32_t top = 0;
  semi[0] = count;
  vertex[count++] = 0;
  parent[0] = -1;
  nextEdge[0] = start[0];
  stack[top++] = 0;
  while (top > 0) {
    int32_t v = stack[top - 1];
    if (nextEdge[v] < start[v + 1]) {
      int32_t w = targets[nextEdge[v]++];
      if (semi[w] == -1) {
        parent[w] = v;
        semi[w] = count;
        vertex[count++] = w;
        nextEdge[w] = start[w];
        stack[top++] = w;
      }
    } else {
      top--;
    }
  }

  for (int32_t i = count - 1; i >= 1; i--) {
    int32_t w = vertex[i];
    for (int64_t e = predStart[w]; e < predStart[w + 1]; e++) {
      int32_t v = preds[e];
      if (semi[v] == -1) continue; /* predecessor not reached */
      int32_t u = eval(v, ancestor, label, semi, stack);
      if (semi[u] < semi[w]) semi[w] = semi[u];
    }
    int32_t sv = vertex[semi[w]];
    bucketNext[w] = bucketHead[sv];
    bucketHead[sv] = w;
    int32_t p = parent[w];
    ancestor[w] = p; /* link */
    for (int32_t v = bucketHead[p]; v != -1; v = bucketNext[v]) {
      int32_t u = eval(v, ancestor, label, semi, stack);
      dom[v] = semi[u] < semi[v] ? u : p;
    }
    bucketHead[p] = -1;
  }
  for (int32_t i = 1; i < count; i++) {
    int32_t w = vertex[i];
    if (dom[w] != vertex[semi[w]]) dom[w] = dom[dom[w]];
  }
  for (int32_t i = 1; i < count; i++) idom[vertex[i]] = dom[vertex[i]];
  idom[0] = 0;

  free(preds); free(predStart); free(stack); free(nextEdge); free(bucketNext); free(bucketHead);
  free(dom); free(label); free(ancestor); free(parent); free(vertex); free(semi);
  return 0;
}

/* The dominator computer: reads the input file, writes the immediate dominators. The one algorithm serves every name. */
JNIEXPORT jint JNICALL Java_com_alvero_Natives_dc(JNIEnv *env, jclass cls, jstring input, jstring output, jstring algorithm, jstring tempDir) {
  (void) cls; (void) algorithm; (void) tempDir;
  const char *inPath = (*env)->GetStringUTFChars(env, input, NULL);
  FILE *f = fopen(inPath, "rb");
  (*env)->ReleaseStringUTFChars(env, input, inPath);
  if (f == NULL) return 1;
  int32_t magic, n;
  int64_t m;
  if (!readInt32(f, &magic) || magic != DC_IN_MAGIC || !readInt32(f, &n) || n <= 0 || !readInt64(f, &m) || m < 0) {
    fclose(f);
    return 2;
  }
  int64_t *start = zalloc((size_t) n + 1, sizeof(int64_t));
  int32_t *targets = zalloc((size_t) (m == 0 ? 1 : m), sizeof(int32_t));
  int64_t e = 0;
  int ok = 1;
  for (int32_t v = 0; ok && v < n; v++) {
    int32_t degree;
    start[v] = e;
    ok = readInt32(f, &degree) && degree >= 0 && e + degree <= m;
    for (int32_t k = 0; ok && k < degree; k++) {
      int32_t w;
      ok = readInt32(f, &w) && w >= 0 && w < n;
      if (ok) targets[e++] = w;
    }
  }
  fclose(f);
  if (!ok || e != m) {
    free(start); free(targets);
    return 3;
  }
  start[n] = e;

  int32_t *idom = zalloc(n, sizeof(int32_t));
  int result = computeIdoms(n, start, targets, idom);
  free(start); free(targets);
  if (result != 0) {
    free(idom);
    return 4;
  }

  const char *outPath = (*env)->GetStringUTFChars(env, output, NULL);
  FILE *out = fopen(outPath, "wb");
  (*env)->ReleaseStringUTFChars(env, output, outPath);
  if (out == NULL) {
    free(idom);
    return 5;
  }
  ok = writeInt32(out, DC_OUT_MAGIC) && writeInt32(out, n);
  for (int32_t v = 0; ok && v < n; v++) ok = writeInt32(out, idom[v]);
  if (fclose(out) != 0) ok = 0;
  free(idom);
  return ok ? 0 : 6;
}

/* ------------------------------------------------------------ files */

/* Reads array.length little-endian longs, as AsyncFileWriter writes them. */
JNIEXPORT void JNICALL Java_com_alvero_Natives_readLongArrayFromFile(JNIEnv *env, jclass cls, jstring fileName, jlongArray array) {
  (void) cls;
  const char *path = (*env)->GetStringUTFChars(env, fileName, NULL);
  FILE *f = fopen(path, "rb");
  (*env)->ReleaseStringUTFChars(env, fileName, path);
  if (f == NULL) {
    throwNew(env, "java/lang/RuntimeException", "cannot open the file");
    return;
  }
  jsize n = (*env)->GetArrayLength(env, array);
  jlong *values = (*env)->GetLongArrayElements(env, array, NULL);
  int ok = 1;
  for (jsize i = 0; ok && i < n; i++) {
    int64_t v;
    ok = readInt64(f, &v);
    if (ok) values[i] = v;
  }
  fclose(f);
  (*env)->ReleaseLongArrayElements(env, array, values, 0);
  if (!ok) throwNew(env, "java/lang/RuntimeException", "unexpected end of file");
}
