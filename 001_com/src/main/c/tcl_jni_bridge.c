/*
 * tcl_jni_bridge: the native methods of NativeTclWrapper (one Tcl 8.6 interpreter per wrapper)
 * and NativeTclParser (Tcl's own parser). An interpreter is used only on the thread that made
 * it; callbacks into Java run on that thread, through its JNIEnv.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <tcl.h>
#include "com_torrazo_tcl_interpreter_NativeTclWrapper.h"
#include "com_torrazo_tcl_interpreter_parser_NativeTclParser.h"

#define BRIDGE_KEY "tcl_jni_bridge"
#define RESET_ERROR 1
#define SAVE_STATE 2
#define PARSER "com/torrazo/tcl/interpreter/parser/NativeTclParser"

static JavaVM *jvm;
static jclass stringClass, wrapperClass, commandClass, tokenClass;
static jfieldID interpreterPointerField, tclThreadPointerField;
static jmethodID printOutputMethod, createResultMethod, runProcMethod, traceCommandMethod,
        runEventMethod, getMessageMethod, toStringMethod, makeCommandMethod, makeTokenMethod;

/* One native interpreter; the wrapper's interpreterPointer holds its address. */
typedef struct {
    Tcl_Interp *interp;
    jobject wrapper;        /* global reference to the NativeTclWrapper */
    Tcl_ThreadId thread;    /* the thread that made the interpreter */
    Tcl_Trace trace;
} Bridge;

/*
 * A channel that writes to Java: printOutput's id, and the start of a UTF-8 character that the
 * last write cut off, which the next write completes.
 */
typedef struct {
    int id;
    int pendingLength;
    char pending[TCL_UTF_MAX];
} JavaChannel;

/* An event queued by queueEvent1, run by runEvent(id). */
typedef struct {
    Tcl_Event header;
    Bridge *bridge;
    int id;
} JavaEvent;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    jvm = vm;
    return JNI_VERSION_1_8;
}

static JNIEnv *Env(void) {
    JNIEnv *env = NULL;
    (*jvm)->GetEnv(jvm, (void **) &env, JNI_VERSION_1_8);
    return env;
}

static jclass GlobalClass(JNIEnv *env, const char *name) {
    return (*env)->NewGlobalRef(env, (*env)->FindClass(env, name));
}

static jstring JString(JNIEnv *env, const char *s) {
    return (*env)->NewStringUTF(env, s);
}

static jobjectArray JStrings(JNIEnv *env, int n, Tcl_Obj *const objv[], const char *const argv[]) {
    jobjectArray a = (*env)->NewObjectArray(env, n, stringClass, NULL);
    for (int i = 0; i < n; i++) {
        jstring s = JString(env, objv ? Tcl_GetString(objv[i]) : argv[i]);
        (*env)->SetObjectArrayElement(env, a, i, s);
        (*env)->DeleteLocalRef(env, s);
    }
    return a;
}

static void SetResult(JNIEnv *env, Tcl_Interp *interp, jstring s) {
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : "";
    Tcl_SetObjResult(interp, Tcl_NewStringObj(c, -1));
    if (s) {
        (*env)->ReleaseStringUTFChars(env, s, c);
    }
}

/* A Java exception thrown into a callback that has no caller to take it is printed and dropped. */
static void DropException(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static Bridge *GetBridge(JNIEnv *env, jobject self) {
    return (Bridge *) (intptr_t) (*env)->GetLongField(env, self, interpreterPointerField);
}

JNIEXPORT void JNICALL Java_com_torrazo_tcl_interpreter_NativeTclWrapper_initIds0(JNIEnv *env, jclass cls) {
    wrapperClass = (*env)->NewGlobalRef(env, cls);
    stringClass = GlobalClass(env, "java/lang/String");
    interpreterPointerField = (*env)->GetFieldID(env, cls, "interpreterPointer", "J");
    tclThreadPointerField = (*env)->GetFieldID(env, cls, "tclThreadPointer", "J");
    printOutputMethod = (*env)->GetStaticMethodID(env, cls, "printOutput", "(ILjava/lang/String;)V");
    createResultMethod = (*env)->GetMethodID(env, cls, "createResult",
            "(ILjava/lang/String;[Ljava/lang/String;)Lcom/torrazo/tcl/interpreter/NativeTclWrapper$TclResult;");
    runProcMethod = (*env)->GetMethodID(env, cls, "runProc", "(I[Ljava/lang/String;)Ljava/lang/String;");
    traceCommandMethod = (*env)->GetMethodID(env, cls, "traceCommand", "(ILjava/lang/String;[Ljava/lang/String;)V");
    runEventMethod = (*env)->GetMethodID(env, cls, "runEvent", "(I)V");
    getMessageMethod = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/lang/Throwable"),
            "getMessage", "()Ljava/lang/String;");
    toStringMethod = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/lang/Object"),
            "toString", "()Ljava/lang/String;");
    Tcl_FindExecutable(NULL);
}

// ************************************************************************
// INTERPRETER AND OUTPUT CHANNELS
// ************************************************************************

static void DeleteBridge(ClientData cd, Tcl_Interp *interp) {
    Bridge *b = cd;
    (*Env())->DeleteGlobalRef(Env(), b->wrapper);
    ckfree(b);
}

JNIEXPORT void JNICALL Java_com_torrazo_tcl_interpreter_NativeTclWrapper_createInterpreter0(JNIEnv *env, jobject self) {
    Bridge *b = (Bridge *) ckalloc(sizeof(Bridge));
    b->interp = Tcl_CreateInterp();
    b->wrapper = (*env)->NewGlobalRef(env, self);
    b->thread = Tcl_GetCurrentThread();
    b->trace = NULL;
    Tcl_SetAssocData(b->interp, BRIDGE_KEY, DeleteBridge, b);
    (*env)->SetLongField(env, self, interpreterPointerField, (jlong) (intptr_t) b);
    (*env)->SetLongField(env, self, tclThreadPointerField, (jlong) (intptr_t) b->thread);
}

static int CloseChannel(ClientData cd, Tcl_Interp *interp) {
    ckfree(cd);
    return 0;
}

static void WatchChannel(ClientData cd, int mask) {
}

/* Hands what the channel writes to printOutput(id, text), whole characters only. */
static int OutputChannel(ClientData cd, const char *buf, int toWrite, int *errorCodePtr) {
    JavaChannel *c = cd;
    JNIEnv *env = Env();
    if (env != NULL) {
        int n = c->pendingLength + toWrite;
        char *s = ckalloc(n + 1);
        memcpy(s, c->pending, c->pendingLength);
        memcpy(s + c->pendingLength, buf, toWrite);
        // A character cut off at the end waits for the next write.
        int end = n;
        while (end > 0 && n - end < TCL_UTF_MAX - 1 && (s[end - 1] & 0xC0) == 0x80) {
            end--;
        }
        if (end > 0 && (s[end - 1] & 0xC0) == 0xC0 && !Tcl_UtfCharComplete(s + end - 1, n - end + 1)) {
            end--;
        } else {
            end = n;
        }
        c->pendingLength = n - end;
        memcpy(c->pending, s + end, c->pendingLength);
        s[end] = '\0';
        jstring text = JString(env, s);
        ckfree(s);
        (*env)->CallStaticVoidMethod(env, wrapperClass, printOutputMethod, (jint) c->id, text);
        DropException(env);
        (*env)->DeleteLocalRef(env, text);
    }
    return toWrite;
}

static Tcl_ChannelType javaChannelType = {
    .typeName = "java", .version = TCL_CHANNEL_VERSION_5, .closeProc = CloseChannel,
    .outputProc = OutputChannel, .watchProc = WatchChannel,
};

/*
 * Makes the thread's standard channel of that name one that writes to Java. Interpreters made on
 * this thread afterwards take it too, since standard channels belong to the thread.
 */
JNIEXPORT void JNICALL Java_com_torrazo_tcl_interpreter_NativeTclWrapper_setupTclOutputChannel0(JNIEnv *env, jobject self, jstring name, jint id) {
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    JavaChannel *c = (JavaChannel *) ckalloc(sizeof(JavaChannel));
    c->id = id;
    c->pendingLength = 0;
    Tcl_Channel chan = Tcl_CreateChannel(&javaChannelType, n, c, TCL_WRITABLE);
    // identity writes Tcl's own UTF-8, which is the modified UTF-8 that NewStringUTF reads.
    Tcl_SetChannelOption(NULL, chan, "-encoding", "identity");
    Tcl_SetChannelOption(NULL, chan, "-buffering", "none");
    Tcl_SetStdChannel(chan, strcmp(n, "stderr") == 0 ? TCL_STDERR : TCL_STDOUT);
    // Held by the thread, so deleting an interpreter does not close it.
    Tcl_RegisterChannel(NULL, chan);
    (*env)->ReleaseStringUTFChars(env, name, n);
}

// ************************************************************************
// EVALUATION
// ************************************************************************

JNIEXPORT jobject JNICALL Java_com_torrazo_tcl_interpreter_NativeTclWrapper_eval1(JNIEnv *env, jobject self, jstring script, jint flags) {
    Tcl_Interp *interp = GetBridge(env, self)->interp;
    Tcl_InterpState state = NULL;
    jobjectArray options = NULL;
    if (flags & RESET_ERROR) {
        Tcl_ResetResult(interp);
    }
    if (flags & SAVE_STATE) {
        state = Tcl_SaveInterpState(interp, TCL_OK);
    }
    const char *s = (*env)->GetStringUTFChars(env, script, NULL);
    int code = Tcl_EvalEx(interp, s, -1, TCL_EVAL_GLOBAL);
    (*env)->ReleaseStringUTFChars(env, script, s);
    jstring result = JString(env, Tcl_GetStringResult(interp));
    if (code != TCL_OK) {
        // The return options dictionary, flat: -code, -level, -errorinfo, ...
        Tcl_Obj *dict = Tcl_GetReturnOptions(interp, code);
        int n;
        Tcl_Obj **kv;
        Tcl_IncrRefCount(dict);
        Tcl_ListObjGetElements(NULL, dict, &n, &kv);
        options = JStrings(env, n, kv, NULL);
        Tcl_DecrRefCount(dict);
    }
    if (state != NULL) {
        Tcl_RestoreInterpState(interp, state);
    }
    return (*env)->CallObjectMethod(env, self, createResultMethod, code, result, options);
}

// ************************************************************************
// COMMANDS AND TRACE
// ************************************************************************

/* A command made by registerProc1: runProc(id, args), a Java exception becoming a Tcl error. */
static int RunProc(ClientData cd, Tcl_Interp *interp, int objc, Tcl_Obj *const objv[]) {
    JNIEnv *env = Env();
    Bridge *b = Tcl_GetAssocData(interp, BRIDGE_KEY, NULL);
    int code = TCL_OK;
    (*env)->PushLocalFrame(env, 16);
    jobjectArray args = JStrings(env, objc, objv, NULL);
    jstring result = (*env)->CallObjectMethod(env, b->wrapper, runProcMethod, (jint) (intptr_t) cd, args);
    jthrowable error = (*env)->ExceptionOccurred(env);
    if (error != NULL) {
        (*env)->ExceptionClear(env);
        result = (*env)->CallObjectMethod(env, error, getMessageMethod);
        if (result == NULL) {
            result = (*env)->CallObjectMethod(env, error, toStringMethod);
        }
        code = TCL_ERROR;
    }
    SetResult(env, interp, result);
    (*env)->PopLocalFrame(env, NULL);
    return code;
}

JNIEXPORT void JNICALL Java_com_torrazo_tcl_interpreter_NativeTclWrapper_registerProc1(JNIEnv *env, jobject self, jstring name, jint id) {
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    Tcl_CreateObjCommand(GetBridge(env, self)->interp, n, RunProc, (ClientData) (intptr_t) id, NULL);
    (*env)->ReleaseStringUTFChars(env, name, n);
}

JNIEXPORT void JNICALL Java_com_torrazo_tcl_interpreter_NativeTclWrapper_unregisterProc1(JNIEnv *env, jobject self, jstring name) {
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    Tcl_DeleteCommand(GetBridge(env, self)->interp, n);
    (*env)->ReleaseStringUTFChars(env, name, n);
}

static int TraceCommand(ClientData cd, Tcl_Interp *interp, int level, const char *command,
        Tcl_Command token, int objc, Tcl_Obj *const objv[]) {
    JNIEnv *env = Env();
    (*env)->PushLocalFrame(env, 16);
    (*env)->CallVoidMethod(env, ((Bridge *) cd)->wrapper, traceCommandMethod, level,
            JString(env, command), JStrings(env, objc, objv, NULL));
    DropException(env);
    (*env)->PopLocalFrame(env, NULL);
    return TCL_OK;
}

/*
 * Traces commands down to the nesting level (0: all levels). Without traceAll, commands that Tcl
 * compiles inline in procedure bodies are not traced.
 */
JNIEXPORT void JNICALL Java_com_torrazo_tcl_interpreter_NativeTclWrapper_registerTrace0(JNIEnv *env, jobject self, jint level, jboolean traceAll) {
    Bridge *b = GetBridge(env, self);
    b->trace = Tcl_CreateObjTrace(b->interp, level, traceAll ? 0 : TCL_ALLOW_INLINE_COMPILATION,
            TraceCommand, b, NULL);
}

JNIEXPORT void JNICALL Java_com_torrazo_tcl_interpreter_NativeTclWrapper_unregisterTrace0(JNIEnv *env, jobject self) {
    Bridge *b = GetBridge(env, self);
    if (b->trace != NULL) {
        Tcl_DeleteTrace(b->interp, b->trace);
        b->trace = NULL;
    }
}

// ************************************************************************
// VARIABLES
// ************************************************************************

JNIEXPORT void JNICALL Java_com_torrazo_tcl_interpreter_NativeTclWrapper_setVar0(JNIEnv *env, jobject self, jstring name, jstring value) {
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    const char *v = (*env)->GetStringUTFChars(env, value, NULL);
    Tcl_SetVar2Ex(GetBridge(env, self)->interp, n, NULL, Tcl_NewStringObj(v, -1), TCL_GLOBAL_ONLY);
    (*env)->ReleaseStringUTFChars(env, value, v);
    (*env)->ReleaseStringUTFChars(env, name, n);
}

JNIEXPORT jstring JNICALL Java_com_torrazo_tcl_interpreter_NativeTclWrapper_getVar0(JNIEnv *env, jobject self, jstring name) {
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    Tcl_Obj *value = Tcl_GetVar2Ex(GetBridge(env, self)->interp, n, NULL, TCL_GLOBAL_ONLY);
    (*env)->ReleaseStringUTFChars(env, name, n);
    return value == NULL ? NULL : JString(env, Tcl_GetString(value));
}

// ************************************************************************
// EVENTS
// ************************************************************************

static int RunEvent(Tcl_Event *ev, int flags) {
    JavaEvent *je = (JavaEvent *) ev;
    JNIEnv *env = Env();
    (*env)->CallVoidMethod(env, je->bridge->wrapper, runEventMethod, je->id);
    DropException(env);
    return 1;
}

/* Callable from any thread: queues the event on the interpreter's thread and wakes it. */
JNIEXPORT jboolean JNICALL Java_com_torrazo_tcl_interpreter_NativeTclWrapper_queueEvent1(JNIEnv *env, jobject self, jint id) {
    Bridge *b = GetBridge(env, self);
    JavaEvent *ev = (JavaEvent *) ckalloc(sizeof(JavaEvent));
    ev->header.proc = RunEvent;
    ev->bridge = b;
    ev->id = id;
    Tcl_ThreadQueueEvent(b->thread, &ev->header, TCL_QUEUE_TAIL);
    Tcl_ThreadAlert(b->thread);
    return JNI_TRUE;
}

static void TimedOut(ClientData cd) {
    *(int *) cd = 1;
}

/* Handles one event, waiting at most maxDelay ms; false when the wait ran out. */
JNIEXPORT jboolean JNICALL Java_com_torrazo_tcl_interpreter_NativeTclWrapper_doOneEvent0(JNIEnv *env, jobject self, jint maxDelay) {
    int timedOut = 0;
    Tcl_TimerToken timer = Tcl_CreateTimerHandler(maxDelay, TimedOut, &timedOut);
    Tcl_DoOneEvent(TCL_ALL_EVENTS);
    if (timedOut) {
        return JNI_FALSE;
    }
    Tcl_DeleteTimerHandler(timer);
    return JNI_TRUE;
}

static int IsEventOf(Tcl_Event *ev, ClientData cd) {
    return ev->proc == RunEvent && ((JavaEvent *) ev)->bridge == cd;
}

/* Drops the interpreter's queued events; the bridge itself goes with the interpreter. */
JNIEXPORT void JNICALL Java_com_torrazo_tcl_interpreter_NativeTclWrapper_deleteInterpreter0(JNIEnv *env, jobject self) {
    Bridge *b = GetBridge(env, self);
    Tcl_DeleteEvents(IsEventOf, b);
    Tcl_DeleteInterp(b->interp);
}

// ************************************************************************
// PARSER
// ************************************************************************

JNIEXPORT void JNICALL Java_com_torrazo_tcl_interpreter_parser_NativeTclParser_initIds0(JNIEnv *env, jclass cls) {
    commandClass = GlobalClass(env, PARSER "$ParsedCommand");
    tokenClass = GlobalClass(env, PARSER "$ParsedToken");
    makeCommandMethod = (*env)->GetMethodID(env, cls, "makeCommand",
            "(IIIII[L" PARSER "$ParsedToken;)L" PARSER "$ParsedCommand;");
    makeTokenMethod = (*env)->GetMethodID(env, cls, "makeToken", "(IIII)L" PARSER "$ParsedToken;");
}

/*
 * Tcl parses without an interpreter, so the parser holds none (interpPointer stays 0): one would
 * be bound to its thread, while finalize runs on another.
 */
JNIEXPORT void JNICALL Java_com_torrazo_tcl_interpreter_parser_NativeTclParser_deleteInterpreter0(JNIEnv *env, jobject self) {
}

/* The parsed text from start as a ParsedCommand, with Tcl's tokens flat in Tcl's order. */
static jobject MakeCommand(JNIEnv *env, jobject self, const char *script, Tcl_Parse *p,
        const char *start, int size) {
    jobjectArray tokens = (*env)->NewObjectArray(env, p->numTokens, tokenClass, NULL);
    for (int i = 0; i < p->numTokens; i++) {
        Tcl_Token *t = &p->tokenPtr[i];
        jobject token = (*env)->CallObjectMethod(env, self, makeTokenMethod, t->type,
                (jint) (t->start - script), t->size, t->numComponents);
        (*env)->SetObjectArrayElement(env, tokens, i, token);
        (*env)->DeleteLocalRef(env, token);
    }
    jobject cmd = (*env)->CallObjectMethod(env, self, makeCommandMethod,
            p->commentStart ? (jint) (p->commentStart - script) : -1, p->commentSize,
            (jint) (start - script), size, p->numWords, tokens);
    (*env)->DeleteLocalRef(env, tokens);
    return cmd;
}

/* Every command of the script, or null when it does not parse; Tcl has no interactive mode. */
JNIEXPORT jobjectArray JNICALL Java_com_torrazo_tcl_interpreter_parser_NativeTclParser_parseScript0(JNIEnv *env, jobject self, jstring jscript, jboolean interactive) {
    const char *script = (*env)->GetStringUTFChars(env, jscript, NULL);
    const char *p = script, *end = script + strlen(script);
    jobject *cmds = NULL;
    int n = 0, ok = 1;
    Tcl_Parse parse;
    while (p < end) {
        if (Tcl_ParseCommand(NULL, p, end - p, 0, &parse) != TCL_OK) {
            ok = 0;
            break;
        }
        cmds = realloc(cmds, (n + 1) * sizeof(jobject));
        cmds[n++] = MakeCommand(env, self, script, &parse, parse.commandStart, parse.commandSize);
        p = parse.commandStart + parse.commandSize;
        Tcl_FreeParse(&parse);
    }
    jobjectArray result = ok ? (*env)->NewObjectArray(env, n, commandClass, NULL) : NULL;
    for (int i = 0; i < n; i++) {
        if (ok) {
            (*env)->SetObjectArrayElement(env, result, i, cmds[i]);
        }
        (*env)->DeleteLocalRef(env, cmds[i]);
    }
    free(cmds);
    (*env)->ReleaseStringUTFChars(env, jscript, script);
    return result;
}

JNIEXPORT jobject JNICALL Java_com_torrazo_tcl_interpreter_parser_NativeTclParser_parseExpr0(JNIEnv *env, jobject self, jstring jscript) {
    const char *script = (*env)->GetStringUTFChars(env, jscript, NULL);
    jobject cmd = NULL;
    Tcl_Parse parse;
    if (Tcl_ParseExpr(NULL, script, -1, &parse) == TCL_OK) {
        cmd = MakeCommand(env, self, script, &parse, script, strlen(script));
        Tcl_FreeParse(&parse);
    }
    (*env)->ReleaseStringUTFChars(env, jscript, script);
    return cmd;
}

typedef int (ParseWord)(Tcl_Interp *, const char *, int, Tcl_Parse *, int, const char **);

/* The braced or quoted word at the start of the script, or null when it does not parse. */
static jobject ParseWordAtStart(JNIEnv *env, jobject self, jstring jscript, ParseWord *parseWord) {
    const char *script = (*env)->GetStringUTFChars(env, jscript, NULL);
    const char *term;
    jobject cmd = NULL;
    Tcl_Parse parse;
    if (parseWord(NULL, script, strlen(script), &parse, 0, &term) == TCL_OK) {
        cmd = MakeCommand(env, self, script, &parse, script, term - script);
        Tcl_FreeParse(&parse);
    }
    (*env)->ReleaseStringUTFChars(env, jscript, script);
    return cmd;
}

JNIEXPORT jobject JNICALL Java_com_torrazo_tcl_interpreter_parser_NativeTclParser_parseBraces0(JNIEnv *env, jobject self, jstring script) {
    return ParseWordAtStart(env, self, script, Tcl_ParseBraces);
}

JNIEXPORT jobject JNICALL Java_com_torrazo_tcl_interpreter_parser_NativeTclParser_parseQuotedString0(JNIEnv *env, jobject self, jstring script) {
    return ParseWordAtStart(env, self, script, Tcl_ParseQuotedString);
}

JNIEXPORT jobjectArray JNICALL Java_com_torrazo_tcl_interpreter_parser_NativeTclParser_splitList0(JNIEnv *env, jobject self, jstring list) {
    const char *s = (*env)->GetStringUTFChars(env, list, NULL);
    const char **argv;
    int argc;
    jobjectArray result = NULL;
    if (Tcl_SplitList(NULL, s, &argc, &argv) == TCL_OK) {
        result = JStrings(env, argc, NULL, argv);
        ckfree(argv);
    }
    (*env)->ReleaseStringUTFChars(env, list, s);
    return result;
}

JNIEXPORT jstring JNICALL Java_com_torrazo_tcl_interpreter_parser_NativeTclParser_mergeList0(JNIEnv *env, jobject self, jobjectArray list) {
    int n = (*env)->GetArrayLength(env, list);
    jstring *elements = malloc((n + 1) * sizeof(jstring));
    const char **argv = malloc((n + 1) * sizeof(char *));
    for (int i = 0; i < n; i++) {
        elements[i] = (*env)->GetObjectArrayElement(env, list, i);
        argv[i] = (*env)->GetStringUTFChars(env, elements[i], NULL);
    }
    char *merged = Tcl_Merge(n, argv);
    jstring result = JString(env, merged);
    ckfree(merged);
    for (int i = 0; i < n; i++) {
        (*env)->ReleaseStringUTFChars(env, elements[i], argv[i]);
        (*env)->DeleteLocalRef(env, elements[i]);
    }
    free(argv);
    free(elements);
    return result;
}
