/*
 * Resolves a CPU hardware name once per process. loadCpuName first tries a value saved in shared
 * preferences, then the first "Hardware" line of /proc/cpuinfo, saving what it finds, and last
 * falls back to the string "null". getCpuName returns null until loadCpuName has run.
 */
package com.danikula.videocache.lib3

import android.content.Context

import java.io.BufferedReader
import java.io.FileReader

/**
 * 获取CPU型号
 */
object CpuInfo {

    private var cpuName: String? = null

    @JvmStatic
    fun getCpuName():String?{
        return cpuName
    }

    //region 获取CPU型号
    @JvmStatic
    @Synchronized
    fun loadCpuName(context:Context){

        if (cpuName == null) {
            cpuName = context.getSharedPreferences("ChaosDeviceConfig", 0).getString("cpu_name", null)
        }
        if (cpuName == null) {
            var bufferedReader: BufferedReader? = null
            try {
                bufferedReader = BufferedReader(FileReader("/proc/cpuinfo"))
                var line: String? = null
                do {
                    line = bufferedReader.readLine() ?: break
                    if (line.contains("Hardware")) {
                        if (line.contains(":")) {
                            // Only the untrimmed text between the first colon and any second colon
                            // is kept, so "Hardware : abc" gives " abc".
                            val splitResult = line.split(":")
                            if (splitResult.isNotEmpty()) {
                                cpuName = splitResult.get(1)
                            } else {
                                cpuName = "null"
                            }
                            val editor = context.getSharedPreferences("ChaosDeviceConfig", 0).edit()
                            editor.putString("cpu_name", cpuName).apply()
                        }
                        break
                    }
                } while (line != null)
            } catch (t: Throwable) {

            }
            try {
                bufferedReader?.close()
            } catch (t:Throwable) {

            }
        }
        // Reached when reading failed or no Hardware line had a colon. This fallback is not saved
        // to preferences, so a later process reads the file again.
        if (cpuName == null) {
            cpuName = "null"
        }
    }

    //endregion
}
