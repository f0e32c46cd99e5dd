package com.renvozo.mtuploader;

import com.qiniu.android.dns.Domain;
import com.qiniu.android.dns.IResolver;
import com.qiniu.android.dns.NetworkInfo;
import com.qiniu.android.dns.Record;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Resolves upload hosts for the fast-DNS manager through the system resolver, one A record per
 * address, kept for ten minutes.
 */
class HostResolver implements IResolver {

    @Override
    public Record[] resolve(Domain domain, NetworkInfo info) throws IOException {
        InetAddress[] addresses = InetAddress.getAllByName(domain.domain);
        Record[] records = new Record[addresses.length];
        long now = System.currentTimeMillis() / 1000;
        for (int i = 0; i < addresses.length; i++) {
            records[i] = new Record(addresses[i].getHostAddress(), Record.TYPE_A, 600, now);
        }
        return records;
    }
}
