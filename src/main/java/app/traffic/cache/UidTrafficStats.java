/*
 * Holds one uid's byte counters, split by receive or transmit, foreground or background, and two
 * slots, A and B. The bucket constructor fills one foreground or background pair in one slot from
 * a NetworkStats.Bucket. add merges another instance into this one, so buckets for the same uid
 * can be summed. hasTraffic and toString read the result, and toString adds slots A and B
 * together.
 */
package app.traffic.cache;

import android.annotation.TargetApi;
import android.app.usage.NetworkStats;

public class UidTrafficStats
{
    /**
     * Slot A is filled when bucketId is 0 and slot B when it is 1; every counter starts at zero.
     */
    public long rxBytesFgA = 0;
    public long txBytesFgA = 0;
    public long rxBytesBgA = 0;
    public long txBytesBgA = 0;
    public long rxBytesFgB = 0;
    public long txBytesFgB = 0;
    public long rxBytesBgB = 0;
    public long txBytesBgB = 0;
    public int uid;

    public UidTrafficStats(int uid) {
        this.uid = uid;
    }

    /**
     * Any state other than STATE_FOREGROUND, such as STATE_DEFAULT, goes to the background pair. A
     * bucketId other than 0 or 1 sets only uid and leaves all eight counters at zero.
     */
    @TargetApi(23)
    public UidTrafficStats(NetworkStats.Bucket bucket, int bucketId) {
        this.uid = bucket.getUid();
        if (bucketId == 0) {
            if (bucket.getState() == NetworkStats.Bucket.STATE_FOREGROUND) {
                this.rxBytesFgA = bucket.getRxBytes();
                this.txBytesFgA = bucket.getTxBytes();
            } else {
                this.rxBytesBgA = bucket.getRxBytes();
                this.txBytesBgA = bucket.getTxBytes();
            }
        } else if (bucketId == 1) {
            if (bucket.getState() == NetworkStats.Bucket.STATE_FOREGROUND) {
                this.rxBytesFgB = bucket.getRxBytes();
                this.txBytesFgB = bucket.getTxBytes();
            } else {
                this.rxBytesBgB = bucket.getRxBytes();
                this.txBytesBgB = bucket.getTxBytes();
            }
        }
    }

    public UidTrafficStats(){}

    /**
     * Adds all eight counters with no overflow check and returns this so calls can be chained. uid
     * is neither compared nor changed.
     */
    public UidTrafficStats add(UidTrafficStats uidTrafficStats) {
        this.rxBytesFgA += uidTrafficStats.rxBytesFgA;
        this.txBytesFgA += uidTrafficStats.txBytesFgA;
        this.rxBytesBgA += uidTrafficStats.rxBytesBgA;
        this.txBytesBgA += uidTrafficStats.txBytesBgA;
        this.rxBytesFgB += uidTrafficStats.rxBytesFgB;
        this.txBytesFgB += uidTrafficStats.txBytesFgB;
        this.rxBytesBgB += uidTrafficStats.rxBytesBgB;
        this.txBytesBgB += uidTrafficStats.txBytesBgB;
        return this;
    }

    /**
     * Only positive counters count, so an instance holding only zeros or negative values reports
     * no traffic.
     */
    public boolean hasTraffic() {
        return rxBytesFgA > 0 || txBytesFgA > 0 || rxBytesBgA > 0
                || txBytesBgA > 0 || rxBytesFgB > 0
                || txBytesFgB > 0 || rxBytesBgB > 0 || txBytesBgB > 0;
    }

    @Override
    public String toString(){
        StringBuilder buffer = new StringBuilder();
        buffer.append("Uid: ").append(uid);
        // Each figure is the sum of slots A and B; for example, rxBytesFgA 100 and rxBytesFgB 50
        // print "rx bytes fg: 150".
        buffer.append(" - rx bytes fg: ").append(rxBytesFgA + rxBytesFgB);
        buffer.append(" - rx bytes bg: ").append(rxBytesBgA + rxBytesBgB);
        buffer.append(" - tx bytes fg: ").append(txBytesFgA + txBytesFgB);
        buffer.append(" - tx bytes bg: ").append(txBytesBgA + txBytesBgB);
        return buffer.toString();
    }
}
