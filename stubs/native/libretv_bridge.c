/*
 * Stand-in for the app's native Node bridge: the Node runtime cannot run inside the JVM here, so
 * startNode runs the machine's `node` with the given arguments as a child process, waits for it
 * and returns its exit code (128 + signal when a signal ended it, -1 when it could not start).
 */
#include <errno.h>
#include <jni.h>
#include <signal.h>
#include <stdlib.h>
#include <string.h>
#include <sys/prctl.h>
#include <sys/wait.h>
#include <unistd.h>

JNIEXPORT jint JNICALL Java_local_libretv_mobile_MainActivity_startNode(
    JNIEnv *env, jclass type, jobjectArray arguments) {
  jsize count = (*env)->GetArrayLength(env, arguments);
  char **argv = calloc(count + 1, sizeof(char *));
  if (argv == NULL) return -1;
  for (jsize i = 0; i < count; i++) {
    jstring value = (*env)->GetObjectArrayElement(env, arguments, i);
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    argv[i] = chars == NULL ? NULL : strdup(chars);
    if (chars != NULL) (*env)->ReleaseStringUTFChars(env, value, chars);
  }
  pid_t child = fork();
  if (child == 0) {
    /* The backend ends with the thread that waits for it, as it would with the app's process. */
    prctl(PR_SET_PDEATHSIG, SIGTERM);
    execvp(argv[0], argv);
    _exit(127);
  }
  for (jsize i = 0; i < count; i++) free(argv[i]);
  free(argv);
  if (child < 0) return -1;
  int status;
  while (waitpid(child, &status, 0) < 0) {
    if (errno != EINTR) return -1;
  }
  return WIFEXITED(status) ? WEXITSTATUS(status) : 128 + WTERMSIG(status);
}
