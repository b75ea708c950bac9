/* Stands in for libtcpbwc, the TCPBW client engine (JNI for Tcpbw.run): times HTTPS downloads and uploads (libcurl) against the TCPBW server. */
#include <curl/curl.h>
#include <jni.h>
#include <stdio.h>

#define ROUNDS 5
#define BYTES (1 << 20)

static char upload[BYTES];

static size_t count(char *data, size_t size, size_t n, void *total)
{
    *(curl_off_t *)total += size * n;
    return size * n;
}

/* Writes two tables: the session (url, agent, family) and one row per transfer of BYTES (ROUNDS downloads, then
 * ROUNDS uploads): bits at index 1, the transfer's time in ms at 3, the direction at 4. */
JNIEXPORT void JNICALL Java_br_ralvaro_simet_networkutils_Tcpbw_run(JNIEnv *env, jobject self, jstring jurl,
                                                                   jstring jagent, jstring jtoken, jint family,
                                                                   jstring jout, jstring jerr)
{
    const char *url = (*env)->GetStringUTFChars(env, jurl, NULL);
    const char *agent = (*env)->GetStringUTFChars(env, jagent, NULL);
    const char *token = (*env)->GetStringUTFChars(env, jtoken, NULL);
    const char *outpath = (*env)->GetStringUTFChars(env, jout, NULL);
    const char *errpath = (*env)->GetStringUTFChars(env, jerr, NULL);
    char auth[1024], agentHeader[512], error[CURL_ERROR_SIZE] = "";
    snprintf(auth, sizeof auth, "Authorization: Bearer %s", token);
    snprintf(agentHeader, sizeof agentHeader, "Agent-Id: %s", agent);
    struct curl_slist *headers = curl_slist_append(NULL, auth);
    headers = curl_slist_append(headers, agentHeader);
    headers = curl_slist_append(headers, "Expect:");
    CURL *curl = curl_easy_init();
    curl_easy_setopt(curl, CURLOPT_URL, url);
    curl_easy_setopt(curl, CURLOPT_HTTPHEADER, headers);
    curl_easy_setopt(curl, CURLOPT_CAINFO, CA_FILE);
    curl_easy_setopt(curl, CURLOPT_IPRESOLVE, family == 6 ? CURL_IPRESOLVE_V6 : CURL_IPRESOLVE_V4);
    curl_easy_setopt(curl, CURLOPT_ERRORBUFFER, error);
    curl_easy_setopt(curl, CURLOPT_FAILONERROR, 1L);
    curl_easy_setopt(curl, CURLOPT_TIMEOUT, 30L);
    curl_easy_setopt(curl, CURLOPT_WRITEFUNCTION, count);

    FILE *out = fopen(outpath, "w");
    fprintf(out, "{\"function\":[{\"uri\":\"urn:stand-in:tcpbw:session\"}],\"column\":[\"url\",\"agent_id\",\"family\"],"
                 "\"row\":[{\"value\":[\"%s\",\"%s\",\"%d\"]}]},\n", url, agent, family);
    fprintf(out, "{\"function\":[{\"uri\":\"urn:stand-in:tcpbw:transfer\"}],"
                 "\"column\":[\"sequence\",\"bits\",\"bytes\",\"interval_ms\",\"direction\"],\"row\":[");
    CURLcode rc = CURLE_OK;
    for (int i = 0; i < 2 * ROUNDS && rc == CURLE_OK; i++) {
        int up = i >= ROUNDS;
        curl_off_t bytes = 0, total = 0, start = 0;
        curl_easy_setopt(curl, CURLOPT_WRITEDATA, &bytes);
        if (up) {
            curl_easy_setopt(curl, CURLOPT_POSTFIELDS, upload);
            curl_easy_setopt(curl, CURLOPT_POSTFIELDSIZE, (long)BYTES);
        }
        rc = curl_easy_perform(curl);
        curl_easy_getinfo(curl, CURLINFO_TOTAL_TIME_T, &total);
        curl_easy_getinfo(curl, CURLINFO_PRETRANSFER_TIME_T, &start);
        if (up)
            curl_easy_getinfo(curl, CURLINFO_SIZE_UPLOAD_T, &bytes);
        if (rc == CURLE_OK)
            fprintf(out, "%s{\"value\":[\"%d\",\"%lld\",\"%lld\",\"%lld\",\"%s\"]}", i ? "," : "", i,
                    (long long)bytes * 8, (long long)bytes, (long long)(total - start + 999) / 1000,
                    up ? "upload" : "download");
    }
    fprintf(out, "]}\n");
    fclose(out);
    if (rc != CURLE_OK) {
        FILE *err = fopen(errpath, "w");
        if (err) {
            fprintf(err, "tcpbw: %s: %s\n", url, error[0] ? error : curl_easy_strerror(rc));
            fclose(err);
        }
    }
    curl_easy_cleanup(curl);
    curl_slist_free_all(headers);
    (*env)->ReleaseStringUTFChars(env, jurl, url);
    (*env)->ReleaseStringUTFChars(env, jagent, agent);
    (*env)->ReleaseStringUTFChars(env, jtoken, token);
    (*env)->ReleaseStringUTFChars(env, jout, outpath);
    (*env)->ReleaseStringUTFChars(env, jerr, errpath);
}
