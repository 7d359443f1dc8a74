/*
 * libnative: a stand-in for the app's missing native library, written here.
 *
 * The app loads System.loadLibrary("native") in FinanceManagerApplication and CurrencyHelper, but
 * neither that library nor its source is part of the project. This stand-in implements the four
 * native methods those classes declare, with values of its own:
 *
 *   FinanceManagerApplication.getPassword(Context)             -> the stand-in's own backup password
 *   FinanceManagerApplication.getBannerAdUnitId(Context)       -> a value saying it is a stand-in
 *   FinanceManagerApplication.getInterstitialAdUnitId(Context) -> a value saying it is a stand-in
 *   CurrencyHelper.getCurrencyJsonData(Context)                -> the currency catalogue as JSON
 *
 * The catalogue is built at run time from the platform's own data (java.util.Locale and
 * java.util.Currency, called through JNI): one entry per ISO country that has a currency, with the
 * keys CurrencyHelper.parseCurrencies reads: currency_code, currency_symbol, currency_name,
 * country_code_alpha-2, country_name and their "_zh-rCN" / "_zh-rTW" / "_zh-rHK" variants.
 *
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux -o libnative.so native.c
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* A growable byte buffer holding the JSON text (modified UTF-8, as JNI hands strings over). */
typedef struct {
    char *data;
    size_t length;
    size_t capacity;
    int failed;
} Buffer;

static void append(Buffer *buffer, const char *text, size_t length) {
    if (buffer->failed) {
        return;
    }
    if (buffer->length + length + 1 > buffer->capacity) {
        size_t capacity = buffer->capacity ? buffer->capacity : 4096;
        while (buffer->length + length + 1 > capacity) {
            capacity *= 2;
        }
        char *data = realloc(buffer->data, capacity);
        if (data == NULL) {
            buffer->failed = 1;
            return;
        }
        buffer->data = data;
        buffer->capacity = capacity;
    }
    memcpy(buffer->data + buffer->length, text, length);
    buffer->length += length;
    buffer->data[buffer->length] = '\0';
}

static void appendText(Buffer *buffer, const char *text) {
    append(buffer, text, strlen(text));
}

/* Appends text as a JSON string literal: quotes, backslashes and control characters escaped. */
static void appendJsonString(Buffer *buffer, const char *text) {
    appendText(buffer, "\"");
    for (const unsigned char *p = (const unsigned char *) text; *p; p++) {
        if (*p == '"') {
            appendText(buffer, "\\\"");
        } else if (*p == '\\') {
            appendText(buffer, "\\\\");
        } else if (*p < 0x20) {
            char escaped[8];
            snprintf(escaped, sizeof escaped, "\\u%04x", *p);
            appendText(buffer, escaped);
        } else {
            append(buffer, (const char *) p, 1);
        }
    }
    appendText(buffer, "\"");
}

/* Appends "key":"value" (preceded by a comma unless first) from a Java string. */
static void appendMember(JNIEnv *env, Buffer *buffer, const char *key, jstring value, int first) {
    if (buffer->failed) {
        return;
    }
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    if (chars == NULL) {
        buffer->failed = 1;
        return;
    }
    if (!first) {
        appendText(buffer, ",");
    }
    appendJsonString(buffer, key);
    appendText(buffer, ":");
    appendJsonString(buffer, chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
}

/* True, after clearing it, when the last call threw; true as well when it returned null. */
static int failed(JNIEnv *env, jobject result) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return 1;
    }
    return result == NULL;
}

static jobject staticLocale(JNIEnv *env, jclass localeClass, const char *name) {
    jfieldID field = (*env)->GetStaticFieldID(env, localeClass, name, "Ljava/util/Locale;");
    return field == NULL ? NULL : (*env)->GetStaticObjectField(env, localeClass, field);
}

/* The locales of the name keys: the plain keys are English, the suffixed keys Chinese. */
#define NAME_LOCALES 4
static const char *const NAME_SUFFIXES[NAME_LOCALES] = {"", "_zh-rCN", "_zh-rTW", "_zh-rHK"};

JNIEXPORT jstring JNICALL
Java_me_lam_financemanager_utils_CurrencyHelper_getCurrencyJsonData(JNIEnv *env, jclass clazz,
                                                                     jobject context) {
    (void) clazz;
    (void) context;
    jclass localeClass = (*env)->FindClass(env, "java/util/Locale");
    jclass currencyClass = (*env)->FindClass(env, "java/util/Currency");
    if (localeClass == NULL || currencyClass == NULL) {
        return NULL; /* NoClassDefFoundError is pending */
    }
    jmethodID getISOCountries = (*env)->GetStaticMethodID(env, localeClass, "getISOCountries",
                                                          "()[Ljava/lang/String;");
    jmethodID newLocale = (*env)->GetMethodID(env, localeClass, "<init>",
                                              "(Ljava/lang/String;Ljava/lang/String;)V");
    jmethodID getDisplayCountry = (*env)->GetMethodID(env, localeClass, "getDisplayCountry",
                                                      "(Ljava/util/Locale;)Ljava/lang/String;");
    jmethodID getInstance = (*env)->GetStaticMethodID(env, currencyClass, "getInstance",
                                                      "(Ljava/util/Locale;)Ljava/util/Currency;");
    jmethodID getCurrencyCode = (*env)->GetMethodID(env, currencyClass, "getCurrencyCode",
                                                    "()Ljava/lang/String;");
    jmethodID getSymbol = (*env)->GetMethodID(env, currencyClass, "getSymbol",
                                              "(Ljava/util/Locale;)Ljava/lang/String;");
    jmethodID getDisplayName = (*env)->GetMethodID(env, currencyClass, "getDisplayName",
                                                   "(Ljava/util/Locale;)Ljava/lang/String;");
    if (getISOCountries == NULL || newLocale == NULL || getDisplayCountry == NULL
            || getInstance == NULL || getCurrencyCode == NULL || getSymbol == NULL
            || getDisplayName == NULL) {
        return NULL; /* NoSuchMethodError is pending */
    }

    /* Symbols as an American reader sees them ("$", "€", "¥", "CA$"), names in each key's language. */
    jobject symbolLocale = staticLocale(env, localeClass, "US");
    jobject nameLocales[NAME_LOCALES];
    nameLocales[0] = staticLocale(env, localeClass, "ENGLISH");
    nameLocales[1] = staticLocale(env, localeClass, "SIMPLIFIED_CHINESE");
    nameLocales[2] = staticLocale(env, localeClass, "TRADITIONAL_CHINESE");
    jstring zh = (*env)->NewStringUTF(env, "zh");
    jstring hk = (*env)->NewStringUTF(env, "HK");
    nameLocales[3] = (zh && hk) ? (*env)->NewObject(env, localeClass, newLocale, zh, hk) : NULL;
    if ((*env)->ExceptionCheck(env)) {
        return NULL;
    }
    for (int i = 0; i < NAME_LOCALES; i++) {
        if (nameLocales[i] == NULL) {
            return NULL;
        }
    }
    jstring empty = (*env)->NewStringUTF(env, "");
    jobjectArray countries = (*env)->CallStaticObjectMethod(env, localeClass, getISOCountries);
    if (symbolLocale == NULL || empty == NULL || failed(env, countries)) {
        return NULL;
    }

    Buffer buffer = {NULL, 0, 0, 0};
    int entries = 0;
    appendText(&buffer, "[");
    jsize count = (*env)->GetArrayLength(env, countries);
    for (jsize i = 0; i < count && !buffer.failed; i++) {
        if ((*env)->PushLocalFrame(env, 32) != 0) {
            buffer.failed = 1;
            break;
        }
        jstring countryCode = (*env)->GetObjectArrayElement(env, countries, i);
        jobject country = NULL;
        jobject currency = NULL;
        jstring currencyCode = NULL;
        jstring symbol = NULL;
        jstring currencyNames[NAME_LOCALES];
        jstring countryNames[NAME_LOCALES];
        int usable = !failed(env, countryCode);
        if (usable) {
            country = (*env)->NewObject(env, localeClass, newLocale, empty, countryCode);
            usable = !failed(env, country);
        }
        if (usable) {
            /* Null for a country without a currency (e.g. Antarctica). */
            currency = (*env)->CallStaticObjectMethod(env, currencyClass, getInstance, country);
            usable = !failed(env, currency);
        }
        if (usable) {
            currencyCode = (*env)->CallObjectMethod(env, currency, getCurrencyCode);
            usable = !failed(env, currencyCode);
        }
        if (usable) {
            symbol = (*env)->CallObjectMethod(env, currency, getSymbol, symbolLocale);
            usable = !failed(env, symbol);
        }
        for (int k = 0; usable && k < NAME_LOCALES; k++) {
            currencyNames[k] = (*env)->CallObjectMethod(env, currency, getDisplayName,
                                                        nameLocales[k]);
            usable = !failed(env, currencyNames[k]);
            if (usable) {
                countryNames[k] = (*env)->CallObjectMethod(env, country, getDisplayCountry,
                                                           nameLocales[k]);
                usable = !failed(env, countryNames[k]);
            }
        }
        if (usable) {
            char key[64];
            appendText(&buffer, entries++ ? ",{" : "{");
            appendMember(env, &buffer, "currency_code", currencyCode, 1);
            appendMember(env, &buffer, "currency_symbol", symbol, 0);
            appendMember(env, &buffer, "country_code_alpha-2", countryCode, 0);
            for (int k = 0; k < NAME_LOCALES; k++) {
                snprintf(key, sizeof key, "currency_name%s", NAME_SUFFIXES[k]);
                appendMember(env, &buffer, key, currencyNames[k], 0);
                snprintf(key, sizeof key, "country_name%s", NAME_SUFFIXES[k]);
                appendMember(env, &buffer, key, countryNames[k], 0);
            }
            appendText(&buffer, "}");
        }
        (*env)->PopLocalFrame(env, NULL);
    }
    appendText(&buffer, "]");

    jstring json = NULL;
    if (buffer.failed) {
        if (!(*env)->ExceptionCheck(env)) {
            jclass error = (*env)->FindClass(env, "java/lang/OutOfMemoryError");
            if (error != NULL) {
                (*env)->ThrowNew(env, error, "libnative stand-in: building the currency JSON failed");
            }
        }
    } else {
        json = (*env)->NewStringUTF(env, buffer.data);
    }
    free(buffer.data);
    return json;
}

JNIEXPORT jstring JNICALL
Java_me_lam_financemanager_FinanceManagerApplication_getPassword(JNIEnv *env, jclass clazz,
                                                                  jobject context) {
    (void) clazz;
    (void) context;
    /* The stand-in's own password: backups made with this library restore with this library. */
    return (*env)->NewStringUTF(env, "stand-in-backup-password");
}

JNIEXPORT jstring JNICALL
Java_me_lam_financemanager_FinanceManagerApplication_getBannerAdUnitId(JNIEnv *env, jclass clazz,
                                                                        jobject context) {
    (void) clazz;
    (void) context;
    return (*env)->NewStringUTF(env, "stand-in-banner-ad-unit");
}

JNIEXPORT jstring JNICALL
Java_me_lam_financemanager_FinanceManagerApplication_getInterstitialAdUnitId(JNIEnv *env,
                                                                              jclass clazz,
                                                                              jobject context) {
    (void) clazz;
    (void) context;
    return (*env)->NewStringUTF(env, "stand-in-interstitial-ad-unit");
}
