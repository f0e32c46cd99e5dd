/*
 * Turns analytics entities into upload payloads. A wrapper built around one entity Avro-serializes
 * that entity alone. A wrapper built around a disk cache packs cached entities into one
 * length-prefixed buffer, taking at most 127 of them. Both paths go through the native processor
 * with their own data flag unless NetworkUtils.skipEncryption is set. The cache path records the
 * names it took in mRocketCache, so removeCache must be called on the same wrapper after
 * getBatchEncryptResult to delete exactly those names.
 */
package com.renvozo.business.ads.analytics.common;

import ads.analytics.StatisticsImpl;

import ads.analytics.util.AvroSerializer;
import utils.NetworkUtils;

import com.renvozo.business.ads.analytics.common.entities.bigdata.BigDataEntity;
import com.renvozo.business.ads.analytics.dataprocessor.NativeProcessor;

import logging.Logger2;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import app.analytics2.DiskCache;
import app.analytics2.EntityCache;

public class BigDataEntityWrapper implements Serializable {

    public static final String TAG = "BigDataEntityWrapper";
    private static final long serialVersionUID = 4045581153339055592L;
    private static final boolean DEBUG = Logger2.DEBUG;
    /**
     * Only one of mCache and mEntity is set, depending on the constructor, and the other stays
     * null, so each wrapper serves only the result method that matches it.
     */
    private EntityCache mCache;
    private BigDataEntity mEntity;
    /**
     * Holds the names taken by the last batch. It stays null until getBatchEncryptResult reaches a
     * disk cache, and removeCache does nothing while it is null.
     */
    private List<String> mRocketCache;

    public BigDataEntityWrapper(EntityCache cache) {
        mCache = cache;
    }

    public BigDataEntityWrapper(BigDataEntity entity) {
        mEntity = entity;
    }

    private byte[] avro(BigDataEntity entity) {
        if (DEBUG)
            Logger2.log(TAG, "avro() called with: entity = [" + entity + "]");
        return AvroSerializer.getInstance().serialize(entity);
    }

    private byte[] encrypt(byte[] src, int dataFlag) {
        if (DEBUG)
            Logger2.log(TAG, "encrypt() called with: src = [" + new String(src) + "], dataFlag = [" + dataFlag + "]");
        // Mode 1 and offset 0 are fixed here, while the app key, key and IV are read from
        // MtbAnalyticConstants each time this is called.
        return NativeProcessor.process(StatisticsImpl.getAppContext(), MtbAnalyticConstants.getAppKey(), 1, MtbAnalyticConstants.getEncryptKey(), MtbAnalyticConstants.getEncryptIv(), src, 0, dataFlag);
    }

    public byte[] getBatchEncryptResult() {

        byte[] bytes = null;
        if (DEBUG)
            Logger2.log(TAG, "getBatchEncryptResult() called, mCache = [" + mCache + "]");
        // Any cache that is not a DiskCache skips packing entirely and leaves bytes null for the
        // final return step.
        if (null != mCache && mCache instanceof DiskCache) {
            mRocketCache = ((DiskCache) mCache).listCachedNames();
            if (mRocketCache == null || mRocketCache.size() == 0) {
                return null;
            }
            if (DEBUG)
                Logger2.log(TAG, "getBatchEncryptResult() called, mRocketCache = [" + mRocketCache + "]");
            List<byte[]> beans = new ArrayList<>();
            // The count has one byte, so a batch takes at most 127 entities. Later names stay in
            // the cache for the next batch, and removeCache deletes only the names taken here.
            List<String> batched = new ArrayList<>();
            for (String key : mRocketCache) {
                // The limit is checked before a name is taken and counts only entities that
                // serialized, so skipped names don't use up the 127: with 3 empty entries among
                // the first 130 names, all 130 are taken.
                if (beans.size() == Byte.MAX_VALUE) {
                    break;
                }
                batched.add(key);
                try {
                    BigDataEntityWrapper v = mCache.get(key);
                    if (v == null || v.getEntity() == null) {
                        // An entry with no wrapper or no entity is dropped from the cache at once,
                        // but its name stays in batched, so removeCache removes it again.
                        mCache.remove(key);
                        continue;
                    }
                    byte[] entityBytes = avro(v.getEntity());
                    if (entityBytes != null) {
                        beans.add(entityBytes);
                    } else {
                        mCache.remove(key);
                    }
                } catch (ClassCastException e) {
                    if (DEBUG)
                        Logger2.log(TAG, "getBatchEncryptResult() called, ClassCastException = " + e);
                    Logger2.printStackTrace(e);
                }
            }
            mRocketCache = batched;
            if (beans.size() == 0) return null;
            // 整体Encrypt: 文件个数(1字节) + 每个文件[文件大小(2字节) + 内容]
            int len = 1; // 文件个数
            // Each entity costs its own size plus two length bytes, one added here and one inside
            // the loop. For example, two entities of 10 and 20 bytes give 1 + 2 + 32 = 35 bytes.
            len += beans.size();
            for (byte[] b : beans) {
                len += b.length;
                len += 1;
            }
            ByteBuffer src = ByteBuffer.allocate(len);
            // The count goes through its decimal string and Byte.valueOf, which always fits
            // because the loop caps beans at Byte.MAX_VALUE (127).
            String count = String.valueOf(beans.size());
            src.put(Byte.valueOf(count));

            for (byte[] b : beans) {
                int lenByte = b.length;
                // 文件大小, big-endian
                byte[] lenBytes = new byte[2];
                // Sizes are written high byte first, so a 300-byte entity gives 0x01 and then
                // 0x2C.
                lenBytes[1] = (byte) (lenByte & 0xff);
                lenBytes[0] = (byte) (lenByte >> 8 & 0xff);
                src.put(lenBytes);
                src.put(b);
            }
            bytes = src.array();
        }

        Logger2.log(TAG, "getBatchEncryptResult buildBytes() called bytes = ["
                + (bytes == null ? "" : new String(bytes)) + "]");

        // The batch and single paths pass different data flags. With skipEncryption set, the raw
        // packed buffer is returned as it is.
        return NetworkUtils.skipEncryption ? bytes : encrypt(bytes,
                1313024);
    }

    /**
     * Needs a wrapper built with an entity. A null Avro result ends in null and never reaches the
     * processor.
     */
    public byte[] getEncryptResult() {
        if (DEBUG)
            Logger2.log(TAG, "getEncryptResult() called, mEntity = [" + mEntity + "]");
        byte[] avroBytes = avro(mEntity);
        if (avroBytes == null) {   // sometimes avro(mEntity) return null
            return null;
        }
        Logger2.log(TAG, "getEncryptResult: avroBytes = [" + new String(avroBytes) + "]");
        return NetworkUtils.skipEncryption ? avroBytes : encrypt(avroBytes, 1310976);
    }

    public BigDataEntity getEntity() {
        return mEntity;
    }

    /**
     * Deletes every name the last getBatchEncryptResult took, including names already removed or
     * left after a type error. Called before that method, or after it returned early on an empty
     * name list, it leaves the cache untouched.
     */
    public void removeCache() {
        if (DEBUG)
            Logger2.log(TAG, "removeCache() called");
        if (mRocketCache != null) {
            for (String cache : mRocketCache) {
                mCache.remove(cache);
            }
        }
    }
}
