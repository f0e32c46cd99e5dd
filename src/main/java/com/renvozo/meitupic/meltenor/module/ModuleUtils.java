/*
 * Maps integer feature flags to the modules they need, using a fixed table from single-bit keys to
 * module arrays, and computes a hex digest of a file for checking module files. getModulesByFlags
 * and hasAnyModule scan the same table with a bitwise AND, so a material counts as a module
 * material exactly when any of its flag bits has an entry in the table.
 */
package com.renvozo.meitupic.meltenor.module;

import android.util.SparseArray;

import androidx.annotation.NonNull;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.ArrayList;

import lombok.SneakyThrows;

import app.material.PathResolver;

public class ModuleUtils {

    public static boolean isModuleMaterial(@NonNull MaterialEntity materialEntity) {
        return hasAnyModule(materialEntity.getMaterialFeature());
    }

    /**
     * 计算文件的MD5值
     *
     * @param file 要计算MD5值的文件
     * @return 文件的MD5值, 若计算失败则返回null; 文件无法打开时抛出FileNotFoundException
     */
    @SneakyThrows
    public static String computeFileMd5(File file) throws java.io.FileNotFoundException {
        String md5 = null;
        // Opening the stream sits outside the try, so a missing or unreadable file throws instead
        // of returning null; any later failure is printed and yields null.
        FileInputStream fis = new FileInputStream(file);
        try {
            FileChannel ch = fis.getChannel();
            // Maps the whole file read-only and digests it in one update; a zero-length file maps
            // an empty buffer.
            MappedByteBuffer byteBuffer = ch.map(FileChannel.MapMode.READ_ONLY, 0, file.length());
            MessageDigest md5Digest = MessageDigest.getInstance("MD5");
            md5Digest.update(byteBuffer);

            BigInteger bi = new BigInteger(1, md5Digest.digest());
            md5 = bi.toString(16);
            // BigInteger drops leading zero digits, so a digest whose first byte is 0x0a prints 31
            // characters and gets one zero prepended to reach 32.
            while (md5.length() < 32) {//位数不足补零
                md5 = "0" + md5;
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally{
            try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return md5;
    }

    // key为子模块标志位, value为对应的模块
    private static SparseArray<ModuleEnum[]> moduleMap = new SparseArray<ModuleEnum[]>();
    static {
        moduleMap.put(2, new ModuleEnum[]{ModuleEnum.MODULE_BODY, ModuleEnum.MODULE_HAIR});
        moduleMap.put(1, new ModuleEnum[]{ModuleEnum.MODULE_AR_BODY});
        moduleMap.put(128, new ModuleEnum[]{ModuleEnum.MODULE_AR_HAIR});
        moduleMap.put(8, new ModuleEnum[]{ModuleEnum.MODULE_AR_3D_V1});
        moduleMap.put(64, new ModuleEnum[]{ModuleEnum.MODULE_AR_3D_V2});
        moduleMap.put(256, new ModuleEnum[]{ModuleEnum.MODULE_AR_CAT_DOG});
        moduleMap.put(512, new ModuleEnum[]{ModuleEnum.MODULE_AR_SKY});
        moduleMap.put(1024, new ModuleEnum[]{ModuleEnum.MODULE_PIC_SKY});
        moduleMap.put(2048, new ModuleEnum[]{ModuleEnum.MODULE_AR_SKELETON});
        moduleMap.put(4096, new ModuleEnum[]{ModuleEnum.MODULE_AR_GESTURE});
    }

    public static ModuleEnum[] getModulesByFlags(int moduleFlags) {
        ArrayList<ModuleEnum> modules = new ArrayList<ModuleEnum>();
        // SparseArray keeps keys sorted, so matches are visited in ascending key order: flags 3
        // match keys 1 then 2, giving MODULE_AR_BODY, MODULE_BODY, MODULE_HAIR. contains skips a
        // module already added through another key. Flags with no mapped bit, such as 4, give null
        // rather than an empty array.
        for (int i = 0; i < moduleMap.size(); i++) {
            if ((moduleMap.keyAt(i) & moduleFlags) != 0) {
                for(ModuleEnum item : moduleMap.valueAt(i)) {
                    if(!modules.contains(item))
                        modules.add(item);
                }
            }
        }
        int size = modules.size();

        if(size > 0)
            return modules.toArray(new ModuleEnum[size]);

        return null;
    }

    public static boolean hasAnyModule(int moduleFlags) {
        for (int i = 0; i < moduleMap.size(); i++) {
            if ((moduleMap.keyAt(i) & moduleFlags) != 0)
                return true;
        }
        return false;
    }

    public static boolean verifyModuleFile(final String md5, final String md5Source) {

        return PathResolver.verifyFile(BaseApplication.getApplication().getApplicationContext(),false, md5, md5Source,"");
    }

}
