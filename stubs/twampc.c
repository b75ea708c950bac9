/* Stands in for libtwampc, the TWAMP client engine (JNI for Twamp.run): times UDP round trips to the reflector on port 862 of the host. */
#include <errno.h>
#include <jni.h>
#include <netdb.h>
#include <stdio.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define PROBES 200
#define PACKET 64

static long long now_us(void)
{
    struct timespec t;
    clock_gettime(CLOCK_REALTIME, &t);
    return t.tv_sec * 1000000LL + t.tv_nsec / 1000;
}

/* Writes two tables: the session (host, port, family, probes) and one row per echoed probe, the round trip in
 * microseconds at index 7. Lost probes (no echo within 100 ms) have no row. */
JNIEXPORT void JNICALL Java_br_ralvaro_simet_networkutils_Twamp_run(JNIEnv *env, jobject self, jstring jhost,
                                                                   jint family, jstring jout, jstring jerr)
{
    const char *host = (*env)->GetStringUTFChars(env, jhost, NULL);
    const char *outpath = (*env)->GetStringUTFChars(env, jout, NULL);
    const char *errpath = (*env)->GetStringUTFChars(env, jerr, NULL);
    struct addrinfo hints = {0}, *ai = NULL;
    hints.ai_family = family == 6 ? AF_INET6 : AF_INET;
    hints.ai_socktype = SOCK_DGRAM;
    int fd = -1, rc = getaddrinfo(host, "862", &hints, &ai);
    if (rc == 0)
        fd = socket(ai->ai_family, SOCK_DGRAM, 0);
    FILE *out = fopen(outpath, "w");
    if (rc != 0 || fd < 0 || connect(fd, ai->ai_addr, ai->ai_addrlen) < 0 || out == NULL) {
        FILE *err = fopen(errpath, "w");
        if (err) {
            fprintf(err, "twamp: %s port 862: %s\n", host, rc ? gai_strerror(rc) : strerror(errno));
            fclose(err);
        }
    } else {
        struct timeval wait = {0, 100000};
        setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &wait, sizeof wait);
        fprintf(out, "{\"function\":[{\"uri\":\"urn:stand-in:twamp:session\"}],"
                     "\"column\":[\"host\",\"port\",\"family\",\"probes\"],"
                     "\"row\":[{\"value\":[\"%s\",\"862\",\"%d\",\"%d\"]}]},\n", host, family, PROBES);
        fprintf(out, "{\"function\":[{\"uri\":\"urn:stand-in:twamp:round-trip\"}],"
                     "\"column\":[\"sequence\",\"send_time_us\",\"receive_time_us\",\"sent_bytes\",\"received_bytes\","
                     "\"family\",\"port\",\"rtt_us\"],\"row\":[");
        int received = 0;
        for (int seq = 0; seq < PROBES; seq++) {
            unsigned char probe[PACKET] = {0}, echo[PACKET];
            long long sent = now_us();
            memcpy(probe, &seq, sizeof seq);
            memcpy(probe + sizeof seq, &sent, sizeof sent);
            ssize_t n = send(fd, probe, sizeof probe, 0);
            /* an echo of an earlier, late probe is skipped */
            while (n >= 0 && ((n = recv(fd, echo, sizeof echo, 0)) < (ssize_t)sizeof seq || memcmp(echo, &seq, sizeof seq)))
                ;
            long long back = now_us();
            if (n >= 0)
                fprintf(out, "%s{\"value\":[\"%d\",\"%lld\",\"%lld\",\"%d\",\"%zd\",\"%d\",\"862\",\"%lld\"]}",
                        received++ ? "," : "", seq, sent, back, PACKET, n, family, back - sent);
            usleep(1000);
        }
        fprintf(out, "]}\n");
    }
    if (out)
        fclose(out);
    if (fd >= 0)
        close(fd);
    if (ai)
        freeaddrinfo(ai);
    (*env)->ReleaseStringUTFChars(env, jhost, host);
    (*env)->ReleaseStringUTFChars(env, jout, outpath);
    (*env)->ReleaseStringUTFChars(env, jerr, errpath);
}
