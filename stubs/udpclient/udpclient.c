/*
 * Stand-in for the native UdpClient library (libUdpClient.so) that
 * ch.dorlevan.meltemex.core.jobs.tasks.impl.udp.UdpJniBridge loads; the library itself is not in the
 * sources. Plain C over POSIX sockets, built by the Maven build with gcc.
 *
 * Init reads UdpClientConfiguration (pHostName, port as an unsigned 16-bit value, numPackets,
 * packetSize in bytes, packetInterval and packetTimeout in ms) and opens one UDP socket connected to
 * the target. ManageConnections sends the packets, one every packetInterval ms, and reads the echoes in
 * non-blocking steps until each packet is answered or its packetTimeout has passed, then fills
 * UdpStatistics and releases the connection. GetProgress, GetNumPacketsProcessed and
 * TerminateConnection may be called from other threads meanwhile.
 *
 * Each packet starts with a 12-byte header: "UDPC", the connection's id (UDID) and the sequence
 * number, all big-endian; the rest is filler. The target is a plain echo, which reports no counters of
 * its own, so the server counts are those its echoes prove: the packets it read (distinct echoes), all
 * its echoes, the duplicates among them and the packets it never answered. Times are round trips in
 * seconds over the correct packets (echoed within packetTimeout); jitter is the mean difference
 * between successive round trips; packetLoss is the percentage of packets not answered in time.
 */
#include <jni.h>

#include <arpa/inet.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define kLPL_Ok 0
#define kLPL_ERROR_InvalidConfiguration -1
#define kLPL_ERROR_CantCreateSocket -2
#define kLPL_ERROR_CantFindConnectionId -3
#define kLPL_ERROR_TerminateConnectionIsCalled -4
#define kLPL_ERROR_SocketSelect -5
#define kLPL_ERROR_ReadingData -6
#define kLPL_ERROR_NoPackets -9
#define kLPL_ERROR_NoCorrectPackets -10

#define HEADER_SIZE 12
#define MAX_PACKET_SIZE 65507
#define MAX_CONNECTIONS 64
#define MAX_WAIT_MS 50

typedef struct {
	int id;
	int fd;
	uint32_t udid;
	int numPackets;
	int packetSize;
	int packetInterval;
	int packetTimeout;
	int running;
	int terminate;
	int done;          /* packets answered in time or past their timeout */
	double *sentAt;    /* ms */
	double *rtt;       /* ms, -1 until answered in time */
	unsigned char *seen;
} Connection;

static pthread_mutex_t table_lock = PTHREAD_MUTEX_INITIALIZER;
static Connection *table[MAX_CONNECTIONS];
static int last_id = 0;

static double now_ms(void) {
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return ts.tv_sec * 1000.0 + ts.tv_nsec / 1000000.0;
}

/* Callers hold table_lock. */
static Connection *find(int id) {
	int i;
	for (i = 0; i < MAX_CONNECTIONS; i++) {
		if (table[i] != NULL && table[i]->id == id) {
			return table[i];
		}
	}
	return NULL;
}

static void release(Connection *c) {
	close(c->fd);
	free(c->sentAt);
	free(c->rtt);
	free(c->seen);
	free(c);
}

static void put_u32(unsigned char *p, uint32_t v) {
	v = htonl(v);
	memcpy(p, &v, 4);
}

static uint32_t get_u32(const unsigned char *p) {
	uint32_t v;
	memcpy(&v, p, 4);
	return ntohl(v);
}

static int int_field(JNIEnv *env, jobject obj, jclass cls, const char *name) {
	return (*env)->GetIntField(env, obj, (*env)->GetFieldID(env, cls, name, "I"));
}

static void set_int(JNIEnv *env, jobject obj, jclass cls, const char *name, int value) {
	(*env)->SetIntField(env, obj, (*env)->GetFieldID(env, cls, name, "I"), value);
}

static void set_double(JNIEnv *env, jobject obj, jclass cls, const char *name, double value) {
	(*env)->SetDoubleField(env, obj, (*env)->GetFieldID(env, cls, name, "D"), value);
}

JNIEXPORT jint JNICALL Java_ch_dorlevan_meltemex_core_jobs_tasks_impl_udp_UdpJniBridge_Init(JNIEnv *env, jclass bridge, jobject config) {
	jclass cls;
	jstring host;
	const char *hostName;
	char port[8];
	struct addrinfo hints, *addrs, *a;
	int fd = -1, i, slot = -1;
	Connection *c;

	if (config == NULL) {
		return kLPL_ERROR_InvalidConfiguration;
	}
	c = calloc(1, sizeof(Connection));
	if (c == NULL) {
		return kLPL_ERROR_InvalidConfiguration;
	}
	cls = (*env)->GetObjectClass(env, config);
	host = (jstring) (*env)->GetObjectField(env, config, (*env)->GetFieldID(env, cls, "pHostName", "Ljava/lang/String;"));
	snprintf(port, sizeof(port), "%u", (unsigned short) (*env)->GetShortField(env, config, (*env)->GetFieldID(env, cls, "port", "S")));
	c->numPackets = int_field(env, config, cls, "numPackets");
	c->packetInterval = int_field(env, config, cls, "packetInterval");
	c->packetSize = int_field(env, config, cls, "packetSize");
	c->packetTimeout = int_field(env, config, cls, "packetTimeout");
	if (host == NULL || strcmp(port, "0") == 0 || c->numPackets <= 0 || c->packetInterval < 0
			|| c->packetSize < HEADER_SIZE || c->packetSize > MAX_PACKET_SIZE || c->packetTimeout <= 0) {
		free(c);
		return kLPL_ERROR_InvalidConfiguration;
	}
	c->sentAt = calloc(c->numPackets, sizeof(double));
	c->rtt = calloc(c->numPackets, sizeof(double));
	c->seen = calloc(c->numPackets, 1);
	if (c->sentAt == NULL || c->rtt == NULL || c->seen == NULL) {
		c->fd = -1;
		release(c);
		return kLPL_ERROR_InvalidConfiguration;
	}

	memset(&hints, 0, sizeof(hints));
	hints.ai_family = AF_UNSPEC;
	hints.ai_socktype = SOCK_DGRAM;
	hostName = (*env)->GetStringUTFChars(env, host, NULL);
	i = getaddrinfo(hostName, port, &hints, &addrs);
	(*env)->ReleaseStringUTFChars(env, host, hostName);
	if (i == 0) {
		for (a = addrs; a != NULL && fd < 0; a = a->ai_next) {
			fd = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
			if (fd >= 0 && connect(fd, a->ai_addr, a->ai_addrlen) != 0) {
				close(fd);
				fd = -1;
			}
		}
		freeaddrinfo(addrs);
	}
	c->fd = fd;
	if (fd < 0 || fcntl(fd, F_SETFL, fcntl(fd, F_GETFL) | O_NONBLOCK) != 0) {
		release(c);
		return kLPL_ERROR_CantCreateSocket;
	}

	pthread_mutex_lock(&table_lock);
	for (i = 0; i < MAX_CONNECTIONS && slot < 0; i++) {
		if (table[i] == NULL) {
			slot = i;
		}
	}
	if (slot >= 0) {
		last_id = last_id == 0x7fffffff ? 1 : last_id + 1;
		c->id = last_id;
		c->udid = (uint32_t) c->id * 2654435761u ^ (uint32_t) getpid() ^ (uint32_t) (now_ms() * 1000.0);
		table[slot] = c;
	}
	pthread_mutex_unlock(&table_lock);
	if (slot < 0) {
		release(c);
		return kLPL_ERROR_CantCreateSocket;
	}
	return c->id;
}

/* Reads every echo waiting on the socket; returns 0 or kLPL_ERROR_ReadingData. */
static int read_echoes(Connection *c, unsigned char *buf, int sent, int counts[4]) {
	/* counts: all datagrams, valid echoes, duplicates, correct */
	for (;;) {
		ssize_t n = recv(c->fd, buf, MAX_PACKET_SIZE, 0);
		uint32_t seq;
		double now;
		if (n < 0) {
			if (errno == EINTR || errno == ECONNREFUSED) {
				continue;
			}
			return (errno == EAGAIN || errno == EWOULDBLOCK) ? kLPL_Ok : kLPL_ERROR_ReadingData;
		}
		now = now_ms();
		counts[0]++;
		if (n != c->packetSize || memcmp(buf, "UDPC", 4) != 0 || get_u32(buf + 8) >= (uint32_t) sent) {
			continue; /* wrong header: discarded */
		}
		if (get_u32(buf + 4) != c->udid) {
			continue; /* another connection's UDID: discarded */
		}
		seq = get_u32(buf + 8);
		counts[1]++;
		if (c->seen[seq]) {
			counts[2]++;
			continue;
		}
		c->seen[seq] = 1;
		if (c->rtt[seq] < 0 && now - c->sentAt[seq] <= c->packetTimeout) {
			c->rtt[seq] = now - c->sentAt[seq];
			counts[3]++;
			pthread_mutex_lock(&table_lock);
			c->done++;
			pthread_mutex_unlock(&table_lock);
		}
	}
}

JNIEXPORT jint JNICALL Java_ch_dorlevan_meltemex_core_jobs_tasks_impl_udp_UdpJniBridge_ManageConnections(JNIEnv *env, jclass bridge, jint connectionId, jobject stats) {
	Connection *c;
	unsigned char *buf;
	int sent = 0, expired = 0, terminate, rc = kLPL_Ok, i, read, prev = -1;
	int counts[4] = {0, 0, 0, 0};
	double start, now, next, sum = 0, jitter = 0, min = 0, max = 0;
	struct pollfd pfd;
	jclass cls;

	pthread_mutex_lock(&table_lock);
	c = find(connectionId);
	if (c != NULL && c->running) {
		c = NULL;
	}
	if (c != NULL) {
		c->running = 1;
	}
	pthread_mutex_unlock(&table_lock);
	if (c == NULL || stats == NULL) {
		return kLPL_ERROR_CantFindConnectionId;
	}
	buf = calloc(MAX_PACKET_SIZE, 1);
	if (buf == NULL) {
		rc = kLPL_ERROR_ReadingData;
	}
	for (i = 0; i < c->numPackets; i++) {
		c->rtt[i] = -1;
	}
	pfd.fd = c->fd;
	pfd.events = POLLIN;
	start = now_ms();

	while (rc == kLPL_Ok) {
		pthread_mutex_lock(&table_lock);
		terminate = c->terminate;
		pthread_mutex_unlock(&table_lock);
		if (terminate) {
			rc = kLPL_ERROR_TerminateConnectionIsCalled;
			break;
		}
		now = now_ms();
		while (sent < c->numPackets && now >= start + (double) sent * c->packetInterval) {
			memcpy(buf, "UDPC", 4);
			put_u32(buf + 4, c->udid);
			put_u32(buf + 8, (uint32_t) sent);
			memset(buf + HEADER_SIZE, sent & 0xff, c->packetSize - HEADER_SIZE);
			if (send(c->fd, buf, c->packetSize, 0) < 0) {
				if (errno == EINTR || errno == ECONNREFUSED) {
					continue;
				}
				if (errno == EAGAIN || errno == EWOULDBLOCK || errno == ENOBUFS) {
					break;
				}
				/* any other send failure leaves the packet lost */
			}
			c->sentAt[sent++] = now;
		}
		while (expired < sent && now - c->sentAt[expired] > c->packetTimeout) {
			if (c->rtt[expired] < 0) {
				pthread_mutex_lock(&table_lock);
				c->done++;
				pthread_mutex_unlock(&table_lock);
			}
			expired++;
		}
		if (sent == c->numPackets && c->done >= c->numPackets) {
			break;
		}
		next = now + MAX_WAIT_MS;
		if (sent < c->numPackets && start + (double) sent * c->packetInterval < next) {
			next = start + (double) sent * c->packetInterval;
		}
		if (expired < sent && c->sentAt[expired] + c->packetTimeout + 1 < next) {
			next = c->sentAt[expired] + c->packetTimeout + 1;
		}
		i = poll(&pfd, 1, next > now ? (int) (next - now) : 0);
		if (i < 0 && errno != EINTR) {
			rc = kLPL_ERROR_SocketSelect;
		} else if (i > 0) {
			rc = read_echoes(c, buf, sent, counts);
		}
	}
	free(buf);

	read = 0;
	for (i = 0; i < sent; i++) {
		read += c->seen[i];
		if (c->rtt[i] >= 0) {
			sum += c->rtt[i];
			if (prev < 0 || c->rtt[i] < min) {
				min = c->rtt[i];
			}
			if (prev < 0 || c->rtt[i] > max) {
				max = c->rtt[i];
			}
			if (prev >= 0) {
				jitter += c->rtt[i] > c->rtt[prev] ? c->rtt[i] - c->rtt[prev] : c->rtt[prev] - c->rtt[i];
			}
			prev = i;
		}
	}
	cls = (*env)->GetObjectClass(env, stats);
	set_int(env, stats, cls, "packetsSent", sent);
	set_int(env, stats, cls, "packetsCorrect", counts[3]);
	set_int(env, stats, cls, "packetsDiscarded", counts[0] - counts[3]);
	set_int(env, stats, cls, "packetsLost", sent - counts[3]);
	set_int(env, stats, cls, "serverReadPackets", read);
	set_int(env, stats, cls, "serverDuplicatedPackets", counts[2]);
	set_int(env, stats, cls, "serverLostPackets", sent - read);
	set_int(env, stats, cls, "serverTotalReadPackets", counts[1]);
	set_int(env, stats, cls, "clientDuplicatedPackets", counts[2]);
	set_int(env, stats, cls, "clientLostPackets", sent - read);
	set_int(env, stats, cls, "clientReadPackets", read);
	set_int(env, stats, cls, "clientTotalReadPackets", counts[0]);
	set_double(env, stats, cls, "avgTime", counts[3] > 0 ? sum / counts[3] / 1000.0 : 0.0);
	set_double(env, stats, cls, "minTime", min / 1000.0);
	set_double(env, stats, cls, "maxTime", max / 1000.0);
	set_double(env, stats, cls, "jitter", counts[3] > 1 ? jitter / (counts[3] - 1) / 1000.0 : 0.0);
	set_double(env, stats, cls, "packetLoss", sent > 0 ? 100.0 * (sent - counts[3]) / sent : 0.0);

	if (rc == kLPL_Ok && counts[0] == 0) {
		rc = kLPL_ERROR_NoPackets;
	} else if (rc == kLPL_Ok && counts[3] == 0) {
		rc = kLPL_ERROR_NoCorrectPackets;
	}

	pthread_mutex_lock(&table_lock);
	for (i = 0; i < MAX_CONNECTIONS; i++) {
		if (table[i] == c) {
			table[i] = NULL;
		}
	}
	pthread_mutex_unlock(&table_lock);
	release(c);
	return rc;
}

JNIEXPORT void JNICALL Java_ch_dorlevan_meltemex_core_jobs_tasks_impl_udp_UdpJniBridge_TerminateConnection(JNIEnv *env, jclass bridge, jint connectionId) {
	Connection *c;
	pthread_mutex_lock(&table_lock);
	c = find(connectionId);
	if (c != NULL) {
		c->terminate = 1;
	}
	pthread_mutex_unlock(&table_lock);
}

JNIEXPORT jfloat JNICALL Java_ch_dorlevan_meltemex_core_jobs_tasks_impl_udp_UdpJniBridge_GetProgress(JNIEnv *env, jclass bridge, jint connectionId) {
	Connection *c;
	jfloat progress = 0.0f;
	pthread_mutex_lock(&table_lock);
	c = find(connectionId);
	if (c != NULL) {
		progress = (jfloat) c->done / c->numPackets;
	}
	pthread_mutex_unlock(&table_lock);
	return progress;
}

JNIEXPORT jint JNICALL Java_ch_dorlevan_meltemex_core_jobs_tasks_impl_udp_UdpJniBridge_GetNumPacketsProcessed(JNIEnv *env, jclass bridge, jint connectionId) {
	Connection *c;
	jint done = kLPL_ERROR_CantFindConnectionId;
	pthread_mutex_lock(&table_lock);
	c = find(connectionId);
	if (c != NULL) {
		done = c->done;
	}
	pthread_mutex_unlock(&table_lock);
	return done;
}
