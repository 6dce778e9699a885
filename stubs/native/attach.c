/*
 * Stand-in for the profiler agent's entries in the native library (libyoumonitor.so): the
 * Agent_OnAttach that VirtualMachine.loadAgentPath calls in the JVM that com.alvero.Attach
 * attaches to, and the Agent_OnLoad of a JVM started with -agentpath:libyoumonitor.so=OPTIONS
 * (which starts the agent once the VM is initialized, from a JVMTI VMInit callback). Both start
 * the stand-in agent (stubs/agent/StandInAgent.java, built as standin-agent.jar) inside that JVM:
 * the jar is looked for beside this library, then in the directory above it, and is loaded by a
 * class loader of its own. The agent listens on a loopback port and writes the attach marker
 * ~/.ym_agent_PORT, so the JVM then answers as a profiled application.
 *
 * Of the startup options only port= (a port or a range), session= (or sessionname=) and dir= mean
 * something to the stand-in agent; the others (profiling modes) are dropped. A failure of an
 * attach returns JNI_ERR, which the attach API reports as AgentInitializationException; a failure
 * at VM start is printed.
 *
 * Also the session names com.alvero.Natives gives for a pid: the one in the pid's attach marker,
 * or one made from its command line (the main class's simple name, or the jar's name).
 */
#define _GNU_SOURCE
#include <jni.h>
#include <jvmti.h>
#include <dirent.h>
#include <dlfcn.h>
#include <fcntl.h>
#include <limits.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

static int findJar(char *out, size_t size) {
  Dl_info info;
  if (dladdr((void *) &findJar, &info) == 0 || info.dli_fname == NULL) return 0;
  char dir[PATH_MAX];
  if (realpath(info.dli_fname, dir) == NULL) {
    strncpy(dir, info.dli_fname, sizeof(dir) - 1);
    dir[sizeof(dir) - 1] = 0;
  }
  char *slash = strrchr(dir, '/');
  if (slash == NULL) return 0;
  *slash = 0;
  snprintf(out, size, "%s/standin-agent.jar", dir);
  if (access(out, R_OK) == 0) return 1;
  slash = strrchr(dir, '/');
  if (slash != NULL) {
    *slash = 0;
    snprintf(out, size, "%s/standin-agent.jar", dir);
    if (access(out, R_OK) == 0) return 1;
  }
  return 0;
}

/* Keeps the options the stand-in agent knows, comma-separated. */
static void filterOptions(const char *options, char *out, size_t size) {
  out[0] = 0;
  if (options == NULL) return;
  char *copy = strdup(options);
  if (copy == NULL) return;
  char *save = NULL;
  for (char *opt = strtok_r(copy, ",", &save); opt != NULL; opt = strtok_r(NULL, ",", &save)) {
    if (strncmp(opt, "port=", 5) == 0 || strncmp(opt, "session=", 8) == 0 || strncmp(opt, "sessionname=", 12) == 0 || strncmp(opt, "dir=", 4) == 0) {
      if (out[0] != 0 && strlen(out) + 1 < size) strcat(out, ",");
      if (strlen(out) + strlen(opt) < size) strcat(out, opt);
    }
  }
  free(copy);
}

static int failed(JNIEnv *env, const char *what) {
  fprintf(stderr, "Stand-in agent: %s\n", what);
  if ((*env)->ExceptionCheck(env)) {
    (*env)->ExceptionDescribe(env);
    (*env)->ExceptionClear(env);
  }
  return JNI_ERR;
}

/* Loads StandInAgent from its jar and calls its entry (premain or agentmain) with the options. */
static jint startAgent(JNIEnv *env, const char *options, const char *entry) {
  char jar[PATH_MAX];
  if (!findJar(jar, sizeof(jar))) return failed(env, "standin-agent.jar not found beside the library");
  char agentOptions[1024];
  filterOptions(options, agentOptions, sizeof(agentOptions));

  /* new URLClassLoader(new URL[]{new File(jar).toURI().toURL()}, ClassLoader.getSystemClassLoader()) */
  jclass fileClass = (*env)->FindClass(env, "java/io/File");
  if (fileClass == NULL) return failed(env, "no java.io.File");
  jobject file = (*env)->NewObject(env, fileClass, (*env)->GetMethodID(env, fileClass, "<init>", "(Ljava/lang/String;)V"),
                                   (*env)->NewStringUTF(env, jar));
  if (file == NULL) return failed(env, "cannot make the jar's File");
  jobject uri = (*env)->CallObjectMethod(env, file, (*env)->GetMethodID(env, fileClass, "toURI", "()Ljava/net/URI;"));
  if (uri == NULL) return failed(env, "cannot make the jar's URI");
  jclass uriClass = (*env)->GetObjectClass(env, uri);
  jobject url = (*env)->CallObjectMethod(env, uri, (*env)->GetMethodID(env, uriClass, "toURL", "()Ljava/net/URL;"));
  if (url == NULL) return failed(env, "cannot make the jar's URL");
  jclass urlClass = (*env)->FindClass(env, "java/net/URL");
  jobjectArray urls = (*env)->NewObjectArray(env, 1, urlClass, url);
  jclass classLoaderClass = (*env)->FindClass(env, "java/lang/ClassLoader");
  jobject parent = (*env)->CallStaticObjectMethod(env, classLoaderClass,
                                                  (*env)->GetStaticMethodID(env, classLoaderClass, "getSystemClassLoader", "()Ljava/lang/ClassLoader;"));
  jclass loaderClass = (*env)->FindClass(env, "java/net/URLClassLoader");
  jobject loader = (*env)->NewObject(env, loaderClass,
                                     (*env)->GetMethodID(env, loaderClass, "<init>", "([Ljava/net/URL;Ljava/lang/ClassLoader;)V"), urls, parent);
  if (loader == NULL) return failed(env, "cannot make the class loader");

  /* Class.forName("StandInAgent", true, loader).agentmain(options) */
  jclass classClass = (*env)->FindClass(env, "java/lang/Class");
  jobject agentClass = (*env)->CallStaticObjectMethod(env, classClass,
                                                      (*env)->GetStaticMethodID(env, classClass, "forName", "(Ljava/lang/String;ZLjava/lang/ClassLoader;)Ljava/lang/Class;"),
                                                      (*env)->NewStringUTF(env, "StandInAgent"), JNI_TRUE, loader);
  if (agentClass == NULL) return failed(env, "cannot load StandInAgent");
  jmethodID method = (*env)->GetStaticMethodID(env, (jclass) agentClass, entry, "(Ljava/lang/String;)V");
  if (method == NULL) return failed(env, "StandInAgent has no entry method");
  (*env)->CallStaticVoidMethod(env, (jclass) agentClass, method, (*env)->NewStringUTF(env, agentOptions));
  if ((*env)->ExceptionCheck(env)) return failed(env, "StandInAgent did not start");
  return JNI_OK;
}

JNIEXPORT jint JNICALL Agent_OnAttach(JavaVM *vm, char *options, void *reserved) {
  JNIEnv *env = NULL;
  if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_8) != JNI_OK || env == NULL) return JNI_ERR;
  return startAgent(env, options, "agentmain");
}

/* the -agentpath options, kept from Agent_OnLoad until the VM is initialized */
static char *loadOptions;

static void JNICALL onVMInit(jvmtiEnv *jvmti, JNIEnv *env, jthread thread) {
  startAgent(env, loadOptions, "premain");
}

JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *vm, char *options, void *reserved) {
  jvmtiEnv *jvmti = NULL;
  if ((*vm)->GetEnv(vm, (void **) &jvmti, JVMTI_VERSION_1_2) != JNI_OK || jvmti == NULL) return JNI_ERR;
  loadOptions = options != NULL ? strdup(options) : NULL;
  jvmtiEventCallbacks callbacks;
  memset(&callbacks, 0, sizeof(callbacks));
  callbacks.VMInit = &onVMInit;
  if ((*jvmti)->SetEventCallbacks(jvmti, &callbacks, sizeof(callbacks)) != JVMTI_ERROR_NONE) return JNI_ERR;
  if ((*jvmti)->SetEventNotificationMode(jvmti, JVMTI_ENABLE, JVMTI_EVENT_VM_INIT, NULL) != JVMTI_ERROR_NONE) return JNI_ERR;
  return JNI_OK;
}

/* ---- session names (com.alvero.Natives) ---- */

static jstring homeProperty(JNIEnv *env) {
  jclass system = (*env)->FindClass(env, "java/lang/System");
  if (system == NULL) return NULL;
  jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
  if (get == NULL) return NULL;
  return (jstring) (*env)->CallStaticObjectMethod(env, system, get, (*env)->NewStringUTF(env, "user.home"));
}

/* The value of "key=" in a marker's lines, or an empty string. */
static void markerValue(const char *text, const char *key, char *out, size_t size) {
  out[0] = 0;
  size_t keyLength = strlen(key);
  for (const char *line = text; line != NULL && *line != 0; line = strchr(line, '\n') ? strchr(line, '\n') + 1 : NULL) {
    if (strncmp(line, key, keyLength) == 0 && line[keyLength] == '=') {
      const char *value = line + keyLength + 1;
      size_t n = strcspn(value, "\r\n");
      if (n >= size) n = size - 1;
      memcpy(out, value, n);
      out[n] = 0;
      return;
    }
  }
}

JNIEXPORT jstring JNICALL Java_com_alvero_Natives_getSessionNameFromMarker(JNIEnv *env, jclass cls, jint pid) {
  char session[256] = "";
  jstring homeValue = homeProperty(env);
  const char *home = homeValue != NULL ? (*env)->GetStringUTFChars(env, homeValue, NULL) : NULL;
  DIR *dir = home != NULL ? opendir(home) : NULL;
  if (dir != NULL) {
    struct dirent *e;
    while (session[0] == 0 && (e = readdir(dir)) != NULL) {
      if (strncmp(e->d_name, ".ym_agent_", 10) != 0) continue;
      char path[PATH_MAX], text[2048], value[256];
      snprintf(path, sizeof path, "%s/%s", home, e->d_name);
      int fd = open(path, O_RDONLY);
      if (fd < 0) continue;
      ssize_t n = read(fd, text, sizeof text - 1);
      close(fd);
      if (n <= 0) continue;
      text[n] = 0;
      markerValue(text, "pid", value, sizeof value);
      if (atoi(value) != pid) continue;
      markerValue(text, "session", session, sizeof session);
    }
    closedir(dir);
  }
  if (home != NULL) (*env)->ReleaseStringUTFChars(env, homeValue, home);
  return (*env)->NewStringUTF(env, session);
}

JNIEXPORT jstring JNICALL Java_com_alvero_Natives_getSessionNameByCommandLine(JNIEnv *env, jclass cls, jint pid) {
  char path[64], args[8192], name[256] = "";
  snprintf(path, sizeof path, "/proc/%d/cmdline", (int) pid);
  int fd = open(path, O_RDONLY);
  ssize_t n = fd < 0 ? -1 : read(fd, args, sizeof args - 1);
  if (fd >= 0) close(fd);
  if (n > 0) {
    args[n] = 0;
    /* after the launcher: options, "-jar JAR" or the main class */
    const char *arg = args + strlen(args) + 1;
    int jar = 0;
    while (arg < args + n) {
      if (jar || arg[0] != '-') {
        const char *base = strrchr(arg, '/') ? strrchr(arg, '/') + 1 : arg;
        if (!jar && strrchr(base, '.') != NULL) base = strrchr(base, '.') + 1;
        snprintf(name, sizeof name, "%s", base);
        if (jar && strlen(name) > 4 && strcmp(name + strlen(name) - 4, ".jar") == 0) name[strlen(name) - 4] = 0;
        break;
      }
      if (strcmp(arg, "-jar") == 0) jar = 1;
      else if (strcmp(arg, "-cp") == 0 || strcmp(arg, "-classpath") == 0 || strcmp(arg, "--class-path") == 0
               || strcmp(arg, "-p") == 0 || strcmp(arg, "--module-path") == 0 || strcmp(arg, "--add-exports") == 0
               || strcmp(arg, "--add-opens") == 0 || strcmp(arg, "--add-modules") == 0) arg += strlen(arg) + 1;
      arg += strlen(arg) + 1;
    }
  }
  return (*env)->NewStringUTF(env, name);
}
