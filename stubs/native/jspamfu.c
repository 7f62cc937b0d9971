/*
 * Stand-in for the native spam engine "jspamfu" (the JNI bridge to the spamfu classifier), behind
 * st.ata.util.SpamFu. It is a plain token classifier: learn() counts the words of the current
 * message as spam or ham, isSpam() combines the per-word spam probabilities of the current
 * message (Graham's method), rewriteMail() puts X-Spam-Flag and X-Spam-Status headers in front of
 * the message, and reset() forgets what was learned. What is learned lives in the object only.
 */
#include <jni.h>
#include <ctype.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <stdint.h>

#define MIN_WORD 3
#define MAX_WORD 40
#define INTERESTING 15
#define SPAM_THRESHOLD 0.9
/* no libm: the build links no -lm */
#define fabs(x) ((x) < 0 ? -(x) : (x))

typedef struct {
    char *word;
    int spam;
    int ham;
    int seen; /* message number that last counted it */
} Entry;

typedef struct {
    Entry *tab;
    size_t size;
    size_t used;
    int nspam;
    int nham;
    int msgno;
    unsigned char *msg;
    size_t len;
    double score;
    FILE *log;
    int level;
} SpamFu;

static unsigned long hash(const char *s)
{
    unsigned long h = 5381;
    while (*s) h = h * 33 + (unsigned char)*s++;
    return h;
}

static Entry *lookup(SpamFu *sf, const char *w, int create)
{
    size_t i;
    if (create && (sf->used + 1) * 2 > sf->size) {
        size_t osize = sf->size, j;
        Entry *old = sf->tab;
        sf->size = osize ? osize * 2 : 1024;
        sf->tab = calloc(sf->size, sizeof(Entry));
        sf->used = 0;
        for (j = 0; j < osize; j++) {
            if (old[j].word) {
                i = hash(old[j].word) & (sf->size - 1);
                while (sf->tab[i].word) i = (i + 1) & (sf->size - 1);
                sf->tab[i] = old[j];
                sf->used++;
            }
        }
        free(old);
    }
    if (!sf->size) return NULL;
    i = hash(w) & (sf->size - 1);
    while (sf->tab[i].word) {
        if (!strcmp(sf->tab[i].word, w)) return &sf->tab[i];
        i = (i + 1) & (sf->size - 1);
    }
    if (!create) return NULL;
    sf->tab[i].word = strdup(w);
    sf->used++;
    return &sf->tab[i];
}

static void clear(SpamFu *sf)
{
    size_t i;
    for (i = 0; i < sf->size; i++) free(sf->tab[i].word);
    free(sf->tab);
    sf->tab = NULL;
    sf->size = sf->used = 0;
    sf->nspam = sf->nham = 0;
}

/* Calls fn for each distinct word (letters, digits, ' - $ !) of the current message. */
static void words(SpamFu *sf, void (*fn)(SpamFu *, Entry *, const char *, void *), void *arg)
{
    char w[MAX_WORD + 1];
    size_t i, n = 0;
    sf->msgno++;
    for (i = 0; i <= sf->len; i++) {
        int c = i < sf->len ? sf->msg[i] : ' ';
        if (isalnum(c) || c == '\'' || c == '-' || c == '$' || c == '!' || c >= 128) {
            if (n < MAX_WORD) w[n] = (char)tolower(c);
            n++;
        } else {
            if (n >= MIN_WORD && n <= MAX_WORD) {
                Entry *e;
                w[n] = 0;
                e = lookup(sf, w, 0);
                if (!e || e->seen != sf->msgno) fn(sf, e, w, arg);
                e = lookup(sf, w, 0);
                if (e) e->seen = sf->msgno;
            }
            n = 0;
        }
    }
}

static void count(SpamFu *sf, Entry *e, const char *w, void *arg)
{
    if (!e) e = lookup(sf, w, 1);
    if (*(int *)arg) e->spam++; else e->ham++;
}

typedef struct {
    double p[INTERESTING];
    int n;
} Probs;

static void prob(SpamFu *sf, Entry *e, const char *w, void *arg)
{
    Probs *pr = arg;
    double p = 0.4, s, h, d;
    int i, k;
    (void)w;
    if (e && e->spam + 2 * e->ham >= 3) {
        s = sf->nspam ? (double)e->spam / sf->nspam : 0;
        h = sf->nham ? 2.0 * e->ham / sf->nham : 0;
        if (h > 1) h = 1;
        p = s + h > 0 ? s / (s + h) : 0.4;
        if (p < 0.01) p = 0.01;
        if (p > 0.99) p = 0.99;
    }
    /* keep the INTERESTING probabilities farthest from 0.5 */
    d = fabs(p - 0.5);
    if (pr->n < INTERESTING) {
        pr->p[pr->n++] = p;
        return;
    }
    k = 0;
    for (i = 1; i < INTERESTING; i++)
        if (fabs(pr->p[i] - 0.5) < fabs(pr->p[k] - 0.5)) k = i;
    if (d > fabs(pr->p[k] - 0.5)) pr->p[k] = p;
}

static void trace(SpamFu *sf, const char *what)
{
    if (sf->log && sf->level > 0) {
        fprintf(sf->log, "spamfu: %s (spam %d, ham %d, score %.3f)\n", what, sf->nspam, sf->nham, sf->score);
        fflush(sf->log);
    }
}

static SpamFu *get(jlong p)
{
    return (SpamFu *)(intptr_t)p;
}

JNIEXPORT jlong JNICALL Java_st_ata_util_SpamFu_createObjectNative(JNIEnv *env, jobject self)
{
    return (jlong)(intptr_t)calloc(1, sizeof(SpamFu));
}

JNIEXPORT void JNICALL Java_st_ata_util_SpamFu_destroyObjectNative(JNIEnv *env, jobject self, jlong p)
{
    SpamFu *sf = get(p);
    if (!sf) return;
    clear(sf);
    free(sf->msg);
    if (sf->log && sf->log != stderr) fclose(sf->log);
    free(sf);
}

JNIEXPORT jboolean JNICALL Java_st_ata_util_SpamFu_initLoggingNative(JNIEnv *env, jobject self, jlong p,
                                                                     jstring logfile, jint level, jlong func)
{
    SpamFu *sf = get(p);
    const char *name;
    if (!sf) return JNI_FALSE;
    sf->level = level;
    if (!logfile || level <= 0) return JNI_TRUE;
    name = (*env)->GetStringUTFChars(env, logfile, NULL);
    sf->log = fopen(name, "a");
    (*env)->ReleaseStringUTFChars(env, logfile, name);
    return sf->log ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_st_ata_util_SpamFu_setMessageNative(JNIEnv *env, jobject self, jlong p, jbyteArray m)
{
    SpamFu *sf = get(p);
    if (!sf || !m) return JNI_FALSE;
    free(sf->msg);
    sf->len = (size_t)(*env)->GetArrayLength(env, m);
    sf->msg = malloc(sf->len + 1);
    (*env)->GetByteArrayRegion(env, m, 0, (jsize)sf->len, (jbyte *)sf->msg);
    sf->score = 0;
    return JNI_TRUE;
}

static double classify(SpamFu *sf)
{
    Probs pr;
    double a = 1, b = 1;
    int i;
    pr.n = 0;
    words(sf, prob, &pr);
    if (pr.n == 0) return 0;
    for (i = 0; i < pr.n; i++) {
        a *= pr.p[i];
        b *= 1 - pr.p[i];
    }
    return a / (a + b);
}

JNIEXPORT jstring JNICALL Java_st_ata_util_SpamFu_isSpamNative(JNIEnv *env, jobject self, jlong p)
{
    SpamFu *sf = get(p);
    char buf[64];
    if (!sf || !sf->msg) return NULL;
    sf->score = classify(sf);
    snprintf(buf, sizeof buf, "%s %.3f", sf->score >= SPAM_THRESHOLD ? "YES" : "NO", sf->score);
    trace(sf, "check");
    return (*env)->NewStringUTF(env, buf);
}

JNIEXPORT jstring JNICALL Java_st_ata_util_SpamFu_simpleCheckNative(JNIEnv *env, jobject self, jlong p, jstring m)
{
    SpamFu *sf = get(p);
    const char *s;
    jbyteArray b;
    if (!sf || !m) return NULL;
    s = (*env)->GetStringUTFChars(env, m, NULL);
    b = (*env)->NewByteArray(env, (jsize)strlen(s));
    (*env)->SetByteArrayRegion(env, b, 0, (jsize)strlen(s), (const jbyte *)s);
    (*env)->ReleaseStringUTFChars(env, m, s);
    Java_st_ata_util_SpamFu_setMessageNative(env, self, p, b);
    return Java_st_ata_util_SpamFu_isSpamNative(env, self, p);
}

/* Puts the verdict headers in front of the message; head "full" also names the counts used. */
JNIEXPORT jbyteArray JNICALL Java_st_ata_util_SpamFu_rewriteMailNative(JNIEnv *env, jobject self, jlong p, jstring head)
{
    SpamFu *sf = get(p);
    char hdr[256];
    const char *h = NULL;
    int n, full;
    jbyteArray out;
    if (!sf || !sf->msg) return NULL;
    if (head) h = (*env)->GetStringUTFChars(env, head, NULL);
    full = h && !strcmp(h, "full");
    if (h) (*env)->ReleaseStringUTFChars(env, head, h);
    if (full)
        n = snprintf(hdr, sizeof hdr, "X-Spam-Flag: %s\r\nX-Spam-Status: %s, score=%.3f required=%.3f learned=%d/%d\r\n",
                     sf->score >= SPAM_THRESHOLD ? "YES" : "NO", sf->score >= SPAM_THRESHOLD ? "Yes" : "No",
                     sf->score, SPAM_THRESHOLD, sf->nspam, sf->nham);
    else
        n = snprintf(hdr, sizeof hdr, "X-Spam-Flag: %s\r\n", sf->score >= SPAM_THRESHOLD ? "YES" : "NO");
    out = (*env)->NewByteArray(env, (jsize)(n + sf->len));
    (*env)->SetByteArrayRegion(env, out, 0, n, (const jbyte *)hdr);
    (*env)->SetByteArrayRegion(env, out, n, (jsize)sf->len, (const jbyte *)sf->msg);
    return out;
}

/* spamOrHam is "spam" or "ham" (any case); anything else is refused with null. */
JNIEXPORT jstring JNICALL Java_st_ata_util_SpamFu_learnNative(JNIEnv *env, jobject self, jlong p, jstring spamOrHam)
{
    SpamFu *sf = get(p);
    const char *s;
    int spam;
    char buf[64];
    if (!sf || !sf->msg || !spamOrHam) return NULL;
    s = (*env)->GetStringUTFChars(env, spamOrHam, NULL);
    spam = !strcasecmp(s, "spam") ? 1 : !strcasecmp(s, "ham") ? 0 : -1;
    (*env)->ReleaseStringUTFChars(env, spamOrHam, s);
    if (spam < 0) return NULL;
    words(sf, count, &spam);
    if (spam) sf->nspam++; else sf->nham++;
    trace(sf, spam ? "learned spam" : "learned ham");
    snprintf(buf, sizeof buf, "Learned %s (%d spam, %d ham)", spam ? "spam" : "ham", sf->nspam, sf->nham);
    return (*env)->NewStringUTF(env, buf);
}

JNIEXPORT jboolean JNICALL Java_st_ata_util_SpamFu_resetNative(JNIEnv *env, jobject self, jlong p)
{
    SpamFu *sf = get(p);
    if (!sf) return JNI_FALSE;
    clear(sf);
    trace(sf, "reset");
    return JNI_TRUE;
}
