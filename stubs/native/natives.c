/*
 * Stand-in for the profiler's native library (libyoumonitor.so), the part loaded by
 * com.alvero.Natives for the UI itself: process data from /proc, host name and id, free ports,
 * the native log file, agent option and method pattern checks. The heap natives are in heap.c.
 *
 * The license natives always refuse: no host id matches, no text is a token, nothing is decoded,
 * no evaluation id is given and no key is activated. Windows-only natives (registry, run as
 * administrator, Windows DPI) throw UnsupportedOperationException.
 */
#include <jni.h>
#include <ctype.h>
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <netinet/in.h>
#include <pwd.h>
#include <signal.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/file.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/types.h>
#include <sys/utsname.h>
#include <time.h>
#include <unistd.h>

#define FN(name) Java_com_alvero_Natives_##name

static void throwNew(JNIEnv *env, const char *cls, const char *msg) {
  jclass c = (*env)->FindClass(env, cls);
  if (c != NULL) (*env)->ThrowNew(env, c, msg);
}

static void throwWindowsOnly(JNIEnv *env) {
  throwNew(env, "java/lang/UnsupportedOperationException", "Windows only");
}

/* Reads a whole small file; returns its length or -1. The buffer is always NUL-terminated. */
static long readFile(const char *path, char *buf, size_t size) {
  int fd = open(path, O_RDONLY);
  if (fd < 0) return -1;
  size_t n = 0;
  while (n < size - 1) {
    ssize_t r = read(fd, buf + n, size - 1 - n);
    if (r <= 0) break;
    n += (size_t) r;
  }
  close(fd);
  buf[n] = 0;
  return (long) n;
}

static void trimRight(char *s) {
  size_t n = strlen(s);
  while (n > 0 && isspace((unsigned char) s[n - 1])) s[--n] = 0;
}

/* ---- process data ---- */

JNIEXPORT jint JNICALL FN(getPid)(JNIEnv *env, jclass cls) {
  return (jint) getpid();
}

JNIEXPORT jboolean JNICALL FN(isLivePid)(JNIEnv *env, jclass cls, jint pid) {
  if (pid <= 0) return JNI_FALSE;
  return (kill((pid_t) pid, 0) == 0 || errno == EPERM) ? JNI_TRUE : JNI_FALSE;
}

/* 32 or 64 from the ELF class of the process executable, 0 when it cannot be read. */
JNIEXPORT jint JNICALL FN(getProcessBitnessImpl)(JNIEnv *env, jclass cls, jint pid) {
  char path[64];
  unsigned char ident[5];
  snprintf(path, sizeof path, "/proc/%d/exe", (int) pid);
  int fd = open(path, O_RDONLY);
  if (fd < 0) return 0;
  ssize_t n = read(fd, ident, sizeof ident);
  close(fd);
  if (n != 5 || ident[0] != 0x7f || ident[1] != 'E' || ident[2] != 'L' || ident[3] != 'F') return 0;
  return ident[4] == 2 ? 64 : (ident[4] == 1 ? 32 : 0);
}

JNIEXPORT jboolean JNICALL FN(is64BitMachineImpl)(JNIEnv *env, jclass cls) {
  struct utsname u;
  if (uname(&u) != 0) return sizeof(void *) == 8 ? JNI_TRUE : JNI_FALSE;
  return strstr(u.machine, "64") != NULL ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL FN(getCommandLineByPid)(JNIEnv *env, jclass cls, jint pid) {
  char path[64];
  static char buf[65536];
  snprintf(path, sizeof path, "/proc/%d/cmdline", (int) pid);
  long n = readFile(path, buf, sizeof buf);
  if (n < 0) n = 0;
  /* arguments are separated by NULs; the trailing one is dropped */
  while (n > 0 && buf[n - 1] == 0) n--;
  for (long i = 0; i < n; i++) if (buf[i] == 0) buf[i] = ' ';
  buf[n] = 0;
  return (*env)->NewStringUTF(env, buf);
}

JNIEXPORT jstring JNICALL FN(getProcessPathByPid)(JNIEnv *env, jclass cls, jint pid) {
  char path[64], target[4096];
  snprintf(path, sizeof path, "/proc/%d/exe", (int) pid);
  ssize_t n = readlink(path, target, sizeof target - 1);
  if (n < 0) n = 0;
  target[n] = 0;
  return (*env)->NewStringUTF(env, target);
}

JNIEXPORT jstring JNICALL FN(getProcessOwner)(JNIEnv *env, jclass cls, jint pid) {
  char path[64];
  struct stat st;
  snprintf(path, sizeof path, "/proc/%d", (int) pid);
  if (stat(path, &st) != 0) return NULL;
  struct passwd *pw = getpwuid(st.st_uid);
  if (pw != NULL) return (*env)->NewStringUTF(env, pw->pw_name);
  char uid[32];
  snprintf(uid, sizeof uid, "%u", (unsigned) st.st_uid);
  return (*env)->NewStringUTF(env, uid);
}

/* Java processes seen in /proc: those whose executable or first argument is named "java". */
JNIEXPORT jintArray JNICALL FN(getSpecialJavaPids)(JNIEnv *env, jclass cls) {
  int cap = 64, count = 0;
  jint *pids = malloc(sizeof(jint) * cap);
  DIR *dir = opendir("/proc");
  if (dir != NULL && pids != NULL) {
    struct dirent *e;
    while ((e = readdir(dir)) != NULL) {
      char *end;
      long pid = strtol(e->d_name, &end, 10);
      if (*end != 0 || pid <= 0) continue;
      char path[64], exe[4096], cmd[4096];
      const char *name = NULL;
      snprintf(path, sizeof path, "/proc/%ld/exe", pid);
      ssize_t n = readlink(path, exe, sizeof exe - 1);
      if (n > 0) {
        exe[n] = 0;
        name = strrchr(exe, '/') ? strrchr(exe, '/') + 1 : exe;
      } else {
        snprintf(path, sizeof path, "/proc/%ld/cmdline", pid);
        if (readFile(path, cmd, sizeof cmd) > 0) name = strrchr(cmd, '/') ? strrchr(cmd, '/') + 1 : cmd;
      }
      if (name == NULL || strcmp(name, "java") != 0) continue;
      if (count == cap) {
        jint *p = realloc(pids, sizeof(jint) * cap * 2);
        if (p == NULL) break;
        pids = p;
        cap *= 2;
      }
      pids[count++] = (jint) pid;
    }
  }
  if (dir != NULL) closedir(dir);
  jintArray result = (*env)->NewIntArray(env, count);
  if (result != NULL && count > 0) (*env)->SetIntArrayRegion(env, result, 0, count, pids);
  free(pids);
  return result;
}

JNIEXPORT jlong JNICALL FN(getSystemPhysicalMemorySize)(JNIEnv *env, jclass cls) {
  long pages = sysconf(_SC_PHYS_PAGES), size = sysconf(_SC_PAGESIZE);
  return (pages > 0 && size > 0) ? (jlong) pages * (jlong) size : -1;
}

/* User plus system CPU time of the process, from /proc/PID/stat; -1 when it cannot be read. */
JNIEXPORT jlong JNICALL FN(getOtherProcessCpuTimeNs)(JNIEnv *env, jclass cls, jint pid) {
  char path[64], buf[4096];
  snprintf(path, sizeof path, "/proc/%d/stat", (int) pid);
  if (readFile(path, buf, sizeof buf) <= 0) return -1;
  /* the command name may hold spaces, so fields are counted after its closing parenthesis */
  char *p = strrchr(buf, ')');
  if (p == NULL) return -1;
  unsigned long long utime = 0, stime = 0;
  int field = 2;
  char *save = NULL;
  for (char *tok = strtok_r(p + 1, " ", &save); tok != NULL; tok = strtok_r(NULL, " ", &save)) {
    field++;
    if (field == 14) utime = strtoull(tok, NULL, 10);
    if (field == 15) { stime = strtoull(tok, NULL, 10); break; }
  }
  long ticks = sysconf(_SC_CLK_TCK);
  if (ticks <= 0) ticks = 100;
  return (jlong) ((utime + stime) * (1000000000ULL / (unsigned long long) ticks));
}

JNIEXPORT jlong JNICALL FN(getTimeNsForTracing)(JNIEnv *env, jclass cls) {
  struct timespec ts;
  clock_gettime(CLOCK_MONOTONIC, &ts);
  return (jlong) ts.tv_sec * 1000000000LL + ts.tv_nsec;
}

/* Tells installers that the UI runs: a shared lock on a file in the temp directory, held until
   the process ends. */
JNIEXPORT void JNICALL FN(createMutex)(JNIEnv *env, jclass cls) {
  static int fd = -1;
  if (fd >= 0) return;
  const char *tmp = getenv("TMPDIR");
  char path[4096];
  snprintf(path, sizeof path, "%s/.youmonitor-ui-%u.lock", (tmp && *tmp) ? tmp : "/tmp", (unsigned) getuid());
  fd = open(path, O_RDWR | O_CREAT, 0600);
  if (fd >= 0) flock(fd, LOCK_SH | LOCK_NB);
}

/* ---- host ---- */

JNIEXPORT jstring JNICALL FN(getHostName)(JNIEnv *env, jclass cls) {
  char name[256];
  if (gethostname(name, sizeof name) != 0) strcpy(name, "localhost");
  name[sizeof name - 1] = 0;
  return (*env)->NewStringUTF(env, name);
}

/* The machine id of systemd or D-Bus, else the hex host id of the C library. */
JNIEXPORT jstring JNICALL FN(getHostId)(JNIEnv *env, jclass cls) {
  char buf[256];
  if (readFile("/etc/machine-id", buf, sizeof buf) > 0 || readFile("/var/lib/dbus/machine-id", buf, sizeof buf) > 0) {
    trimRight(buf);
    if (buf[0] != 0) return (*env)->NewStringUTF(env, buf);
  }
  snprintf(buf, sizeof buf, "%08lx", (unsigned long) gethostid() & 0xffffffffUL);
  return (*env)->NewStringUTF(env, buf);
}

JNIEXPORT jstring JNICALL FN(getPlatformTempDir)(JNIEnv *env, jclass cls) {
  const char *tmp = getenv("TMPDIR");
  return (*env)->NewStringUTF(env, (tmp && *tmp) ? tmp : "/tmp");
}

/* The first port in [fromPort, endPort] that can be bound, or -1. */
JNIEXPORT jint JNICALL FN(getFreePort)(JNIEnv *env, jclass cls, jint fromPort, jint endPort) {
  for (int port = fromPort; port <= endPort; port++) {
    int s = socket(AF_INET, SOCK_STREAM, 0);
    if (s < 0) return -1;
    struct sockaddr_in a;
    memset(&a, 0, sizeof a);
    a.sin_family = AF_INET;
    a.sin_addr.s_addr = htonl(INADDR_ANY);
    a.sin_port = htons((uint16_t) port);
    int ok = bind(s, (struct sockaddr *) &a, sizeof a) == 0;
    close(s);
    if (ok) return port;
  }
  return -1;
}

JNIEXPORT jstring JNICALL FN(getPlatform)(JNIEnv *env, jclass cls) {
  struct utsname u;
  const char *id = "linux-x86-64";
  if (uname(&u) == 0) {
    if (strcmp(u.machine, "aarch64") == 0 || strncmp(u.machine, "armv8", 5) == 0) id = "linux-arm-64";
    else if (strncmp(u.machine, "arm", 3) == 0) id = "linux-arm-32";
    else if (strcmp(u.machine, "ppc64le") == 0) id = "linux-ppc-64le";
    else if (strncmp(u.machine, "ppc64", 5) == 0) id = "linux-ppc-64";
    else if (strcmp(u.machine, "x86_64") != 0) id = "linux-x86-32";
  }
  return (*env)->NewStringUTF(env, id);
}

/* ---- the log file: the UI's own log, log/ui.log in the data directory ---- */

static void logFilePath(JNIEnv *env, char *out, size_t size) {
  const char *home = NULL;
  jstring value = NULL;
  jclass system = (*env)->FindClass(env, "java/lang/System");
  if (system != NULL) {
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring key = (*env)->NewStringUTF(env, "user.home");
    if (get != NULL && key != NULL) value = (jstring) (*env)->CallStaticObjectMethod(env, system, get, key);
  }
  if (value != NULL) home = (*env)->GetStringUTFChars(env, value, NULL);
  snprintf(out, size, "%s/.alvero/log/ui.log", home != NULL ? home : ".");
  if (home != NULL) (*env)->ReleaseStringUTFChars(env, value, home);
}

JNIEXPORT jstring JNICALL FN(getLogFilePath)(JNIEnv *env, jclass cls) {
  char path[4096];
  logFilePath(env, path, sizeof path);
  return (*env)->NewStringUTF(env, path);
}

JNIEXPORT void JNICALL FN(messageToLogFile)(JNIEnv *env, jclass cls, jstring message) {
  if (message == NULL) return;
  char path[4096];
  logFilePath(env, path, sizeof path);
  /* the directories are created as the Java log sink does */
  for (char *p = path + 1; *p; p++) {
    if (*p == '/') {
      *p = 0;
      mkdir(path, 0755);
      *p = '/';
    }
  }
  FILE *f = fopen(path, "a");
  if (f == NULL) return;
  const char *text = (*env)->GetStringUTFChars(env, message, NULL);
  if (text != NULL) {
    fputs(text, f);
    if (*text == 0 || text[strlen(text) - 1] != '\n') fputc('\n', f);
    (*env)->ReleaseStringUTFChars(env, message, text);
  }
  fclose(f);
}

/* ---- agent startup options and patterns ---- */

/* Options of the agent; a trailing '=' means the option takes a value. */
static const char *const AGENT_OPTIONS[] = {
  "port=", "listen=", "delay=", "sessionname=", "dir=", "logdir=", "tmpdir=", "repository=",
  "alloceach=", "allocsizelimit=", "exceptions=", "probe_on=", "probe_off=", "probe_auto=",
  "probe_disable=", "onexit=", "disablestacktelemetry", "disableexceptiontelemetry",
  "disablealloc", "disabletracing", "tracing", "sampling", "monitors", "recursive", "quiet", NULL
};

static int isAgentOption(const char *opt, size_t len) {
  const char *eq = memchr(opt, '=', len);
  size_t nameLen = eq ? (size_t) (eq - opt) : len;
  for (int i = 0; AGENT_OPTIONS[i] != NULL; i++) {
    const char *o = AGENT_OPTIONS[i];
    size_t oLen = strlen(o);
    int takesValue = o[oLen - 1] == '=';
    if (takesValue) oLen--;
    if (oLen == nameLen && strncmp(o, opt, nameLen) == 0) return takesValue ? eq != NULL : eq == NULL;
  }
  return 0;
}

/* Comma-separated options; returns the first one that is not valid, or "" when all are. */
JNIEXPORT jstring JNICALL FN(validateStartupOptions)(JNIEnv *env, jclass cls, jstring options) {
  const char *s = (*env)->GetStringUTFChars(env, options, NULL);
  if (s == NULL) return NULL;
  char *bad = NULL;
  const char *p = s;
  while (bad == NULL) {
    const char *end = strchr(p, ',');
    size_t len = end ? (size_t) (end - p) : strlen(p);
    while (len > 0 && isspace((unsigned char) *p)) { p++; len--; }
    while (len > 0 && isspace((unsigned char) p[len - 1])) len--;
    if (len > 0 && !isAgentOption(p, len)) bad = strndup(p, len);
    if (end == NULL) break;
    p = end + 1;
  }
  (*env)->ReleaseStringUTFChars(env, options, s);
  jstring result = (*env)->NewStringUTF(env, bad != NULL ? bad : "");
  free(bad);
  return result;
}

/* '*' stands for any run of characters; everything else matches itself. */
static int globMatch(const char *pattern, const char *s) {
  const char *star = NULL, *resume = NULL;
  while (*s) {
    if (*pattern == '*') {
      star = pattern++;
      resume = s;
    } else if (*pattern == *s) {
      pattern++;
      s++;
    } else if (star != NULL) {
      pattern = star + 1;
      s = ++resume;
    } else {
      return 0;
    }
  }
  while (*pattern == '*') pattern++;
  return *pattern == 0;
}

JNIEXPORT jboolean JNICALL FN(matches)(JNIEnv *env, jclass cls, jstring s, jstring pattern) {
  if (s == NULL || pattern == NULL) return JNI_FALSE;
  const char *ps = (*env)->GetStringUTFChars(env, s, NULL);
  const char *pp = (*env)->GetStringUTFChars(env, pattern, NULL);
  /* FilterManager passes the pattern first */
  int result = (ps != NULL && pp != NULL) ? globMatch(ps, pp) : 0;
  if (ps != NULL) (*env)->ReleaseStringUTFChars(env, s, ps);
  if (pp != NULL) (*env)->ReleaseStringUTFChars(env, pattern, pp);
  return result ? JNI_TRUE : JNI_FALSE;
}

/* A method pattern is "class[:method[(signature)]]"; returns an error message, or null. */
JNIEXPORT jstring JNICALL FN(validateMethodPattern)(JNIEnv *env, jclass cls, jstring value) {
  const char *s = (*env)->GetStringUTFChars(env, value, NULL);
  if (s == NULL) return NULL;
  const char *error = NULL;
  const char *open = strchr(s, '(');
  const char *close = strrchr(s, ')');
  const char *colon = strchr(s, ':');
  size_t len = strlen(s);
  if (len == 0 || (colon != NULL && colon == s)) {
    error = "class name pattern is empty";
  } else if ((open == NULL) != (close == NULL) || (open != NULL && (close < open || close[1] != 0))) {
    error = "parentheses do not match";
  } else if (open != NULL && (colon == NULL || colon > open)) {
    error = "signature given without a method name";
  } else if (colon != NULL && strchr(colon + 1, ':') != NULL && (open == NULL || strchr(colon + 1, ':') < open)) {
    error = "more than one ':'";
  } else {
    for (const char *p = s; *p && error == NULL; p++) {
      if (isspace((unsigned char) *p)) error = "white space in pattern";
    }
  }
  (*env)->ReleaseStringUTFChars(env, value, s);
  return error != NULL ? (*env)->NewStringUTF(env, error) : NULL;
}

/* ---- license natives: always refuse ---- */

JNIEXPORT jboolean JNICALL FN(matchHostId)(JNIEnv *env, jclass cls, jstring hostId, jboolean useCache) {
  return JNI_FALSE;
}

/* 0: not a token */
JNIEXPORT jint JNICALL FN(tryToken)(JNIEnv *env, jclass cls, jstring input) {
  return 0;
}

JNIEXPORT jstring JNICALL FN(getEvalId)(JNIEnv *env, jclass cls) {
  return (*env)->NewStringUTF(env, "");
}

/* Decodes nothing. */
JNIEXPORT jstring JNICALL FN(dmapdcm)(JNIEnv *env, jclass cls, jbyteArray key, jboolean debug) {
  return (*env)->NewStringUTF(env, "");
}

JNIEXPORT void JNICALL FN(satacdcm)(JNIEnv *env, jclass cls, jstring key) {
  throwNew(env, "java/lang/UnsupportedOperationException", "No license can be activated");
}

/* ---- Windows only ---- */

JNIEXPORT jboolean JNICALL FN(isAdministrator)(JNIEnv *env, jclass cls) {
  return geteuid() == 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL FN(getWinRegStringValue)(JNIEnv *env, jclass cls, jint hKey, jstring subKey, jstring name, jboolean wow) {
  throwWindowsOnly(env);
  return NULL;
}

JNIEXPORT void JNICALL FN(setWinRegStringValue)(JNIEnv *env, jclass cls, jstring subKey, jstring name, jstring value, jboolean wow) {
  throwWindowsOnly(env);
}

JNIEXPORT jint JNICALL FN(createWinRegKey)(JNIEnv *env, jclass cls, jstring subKey, jboolean wow) {
  throwWindowsOnly(env);
  return 0;
}

JNIEXPORT void JNICALL FN(deleteWinRegValue)(JNIEnv *env, jclass cls, jstring subKey, jstring name, jboolean wow) {
  throwWindowsOnly(env);
}

JNIEXPORT jintArray JNICALL FN(runAsAdministratorImpl)(JNIEnv *env, jclass cls, jstring program, jstring options, jboolean showUi, jboolean wait) {
  throwWindowsOnly(env);
  return NULL;
}

JNIEXPORT jint JNICALL FN(getXResolutionWindowsImpl)(JNIEnv *env, jclass cls) {
  throwWindowsOnly(env);
  return 0;
}
