/*
 * Answers method-channel calls from Flutter with device, memory and CPU figures read from Build,
 * ActivityManager, Debug and files under /proc and /sys. onAttachedToEngine must run before any
 * call, since it sets the lateinit context and channel that the handlers use. CPU percentages come
 * from differences between consecutive samples kept in the three last*Jiffies fields. As a result,
 * the first CPU request returns null, and getCpuInfo and getSystemPerformanceInfo both advance the
 * same baseline. Every reply is a map of plain values that the channel can encode, or null.
 */
package app.performance

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.Debug
import android.os.Process
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.BufferedReader
import java.io.FileReader
import java.io.IOException
import kotlin.math.roundToInt

class PerformanceMonitorPlugin : FlutterPlugin, MethodCallHandler {
    private lateinit var methodChannel: MethodChannel
    private lateinit var context: Context
    /**
     * This is the baseline from the previous sample: this process's utime+stime here, and the
     * system total and idle counts below. All three are null until a sample is read successfully,
     * and each later successful read overwrites them.
     */
    private var lastProcessJiffies: Long? = null
    private var lastTotalJiffies: Long? = null
    private var lastIdleJiffies: Long? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        methodChannel = MethodChannel(binding.binaryMessenger, "crushon_performance_monitor")
        methodChannel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        methodChannel.setMethodCallHandler(null)
    }

    /**
     * Each known method name replies once through success, and unknown names get notImplemented.
     * The two CPU-based methods can reply with a null value until a baseline sample exists.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "isPerformanceMonitoringSupported" -> {
                result.success(true)
            }
            "getDeviceInfo" -> {
                result.success(getDeviceInfo())
            }
            "getSystemPerformanceInfo" -> {
                result.success(getSystemPerformanceInfo())
            }
            "getMemoryInfo" -> {
                result.success(getMemoryInfo())
            }
            "getCpuInfo" -> {
                result.success(getCpuInfo())
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    private fun getDeviceInfo(): Map<String, Any> {
        // totalMemory here is the runtime's maximum heap in MB, rounded; for example, 268435456
        // bytes gives 256. It is a different figure from the device-wide total in getMemoryInfo.
        return mapOf(
            "manufacturer" to Build.MANUFACTURER,
            "model" to Build.MODEL,
            "brand" to Build.BRAND,
            "product" to Build.PRODUCT,
            "device" to Build.DEVICE,
            "androidVersion" to Build.VERSION.RELEASE,
            "sdkVersion" to Build.VERSION.SDK_INT,
            "hardware" to Build.HARDWARE,
            "cpuAbi" to Build.SUPPORTED_ABIS.joinToString(","),
            "totalMemory" to (Runtime.getRuntime().maxMemory() / (1024.0 * 1024.0)).roundToInt()
        )
    }

    private fun getMemoryInfo(): Map<String, Any> {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memInfo)
        // totalPss and the memory stats are in kB, so one division by 1024 gives MB.
        // ActivityManager sizes are in bytes and need 1024 squared.
        val processMemInfo = Debug.MemoryInfo()
        Debug.getMemoryInfo(processMemInfo)
        
        // Real app memory usage from Debug PSS (Proportional Set Size)
        val appMemoryUsageMB = processMemInfo.totalPss / 1024.0

        // Extended details (0 if unavailable)
        val graphicsMB = (processMemInfo.getMemoryStat("summary.graphics")?.toLongOrNull() ?: 0L) / 1024.0
        val nativeHeapMB = (processMemInfo.getMemoryStat("summary.native-heap")?.toLongOrNull() ?: 0L) / 1024.0
        val javaHeapMB = (processMemInfo.getMemoryStat("summary.java-heap")?.toLongOrNull() ?: 0L) / 1024.0
        
        // System-wide memory information
        val totalMemoryMB = memInfo.totalMem / (1024.0 * 1024.0)
        val availableMemoryMB = memInfo.availMem / (1024.0 * 1024.0)
        // Used memory is derived from the system figures. For example, 8192 MB total with 3072 MB
        // available gives 5120 MB used and 62.5 percent.
        val usedMemoryMB = totalMemoryMB - availableMemoryMB
        val memoryUsagePercentage = (usedMemoryMB / totalMemoryMB * 100)
        
        return mapOf(
            "totalMemory" to totalMemoryMB,
            "usedMemory" to usedMemoryMB,
            "availableMemory" to availableMemoryMB,
            "memoryUsagePercentage" to memoryUsagePercentage,
            // Real app memory usage based on Debug PSS
            "appMemoryUsage" to appMemoryUsageMB,
            "graphicsMemory" to graphicsMB,
            "nativeHeapMemory" to nativeHeapMB,
            "javaHeapMemory" to javaHeapMB,
        )
    }

    private fun getSystemPerformanceInfo(): Map<String, Any>? {
        // A null CPU result, such as on the first sample, makes the whole report null, and memory
        // is not read in that case.
        val cpuInfo = getCpuInfo() ?: return null
        
        return mapOf(
            "memoryInfo" to getMemoryInfo(),
            "cpuInfo" to cpuInfo,
            "timestamp" to System.currentTimeMillis()
        )
    }

    private fun getCpuInfo(): Map<String, Any>? {
        // Get CPU usage with proper sampling
        val (systemCpuUsage, appCpuUsage) = sampleCpuUsage() ?: return null
        
        val cpuCoreCount = Runtime.getRuntime().availableProcessors()
        
        // Get per-core usage
        val coreUsagePercentages = getCoreUsagePercentages()
        
        return mapOf(
            "cpuUsagePercentage" to systemCpuUsage,
            "appCpuUsagePercentage" to appCpuUsage,
            "cpuCoreCount" to cpuCoreCount,
            "coreUsagePercentages" to coreUsagePercentages
        )
    }

    private fun getCoreUsagePercentages(): List<Double> {
        val coreUsage = mutableListOf<Double>()
        val cpuCoreCount = Runtime.getRuntime().availableProcessors()
        
        // Each core's figure is its current frequency as a percentage of its maximum; for example,
        // 1200000 over 2400000 gives 50.0. A core whose files throw IOException gets 0.0, so the
        // list keeps one entry per core.
        for (i in 0 until cpuCoreCount) {
            val usage = try {
                val freqFile = "/sys/devices/system/cpu/cpu$i/cpufreq/scaling_cur_freq"
                val maxFile = "/sys/devices/system/cpu/cpu$i/cpufreq/scaling_max_freq"
                
                val freqReader = BufferedReader(FileReader(freqFile))
                val currentFreq = freqReader.readLine().toLong()
                freqReader.close()
                
                val maxReader = BufferedReader(FileReader(maxFile))
                val maxFreq = maxReader.readLine().toLong()
                maxReader.close()
                
                (currentFreq.toDouble() / maxFreq * 100)
            } catch (e: IOException) {
                0.0
            }
            coreUsage.add(usage)
        }
        
        return coreUsage
    }

    // Returns a pair of (systemCpuUsagePercentage, appCpuUsagePercentage) computed from live samples
    // Uses two-point sampling of /proc to compute usage since last call
    private fun sampleCpuUsage(): Pair<Double, Double>? {
        // Read current samples
        val processJiffies = readProcessJiffies() ?: return null
        val systemJiffies = readSystemJiffies() ?: return null

        // The previous values are copied before being overwritten, so the deltas below use the
        // last call's sample.
        val prevProcess = lastProcessJiffies
        val prevTotal = lastTotalJiffies
        val prevIdle = lastIdleJiffies

        // Save current as previous for next call
        lastProcessJiffies = processJiffies
        lastTotalJiffies = systemJiffies.first
        lastIdleJiffies = systemJiffies.second

        if (prevProcess == null || prevTotal == null || prevIdle == null) {
            // Need a second sample to compute delta
            return null
        }

        val totalDelta = (systemJiffies.first!! - prevTotal).toDouble()
        val idleDelta = (systemJiffies.second - prevIdle).toDouble()
        val processDelta = (processJiffies - prevProcess).toDouble()

        // A non-positive total delta, or a negative process or idle delta, yields null. The
        // baseline was already updated above, so the next call compares against this sample.
        if (totalDelta <= 0.0 || processDelta < 0.0 || idleDelta < 0.0) return null

        // With a total delta of 400, an idle delta of 300 and a process delta of 40, system usage
        // is 25.0 and app usage is 10.0. coerceIn keeps both between 0 and 100.
        val systemUsage = ((totalDelta - idleDelta) / totalDelta * 100.0).coerceIn(0.0, 100.0)
        val appUsage = (processDelta / totalDelta * 100.0).coerceIn(0.0, 100.0)
        return systemUsage to appUsage
    }

    // Returns total jiffies (utime + stime) of this process
    private fun readProcessJiffies(): Long? {
        // Any exception while reading or parsing becomes null, which makes sampleCpuUsage return
        // null.
        return try {
            val pid = Process.myPid()
            BufferedReader(FileReader("/proc/$pid/stat")).use { reader ->
                val line = reader.readLine()
                // Fields are split after the first closing parenthesis, so the parenthesised
                // command name is skipped. A missing parenthesis, or one at position 0, gives
                // null.
                val closeParen = line.indexOf(')')
                if (closeParen <= 0) return null
                val afterComm = line.substring(closeParen + 1).trim().split("\\s+".toRegex())
                // utime is field 14 (index 13) -> index 11 after removing pid and comm
                val utime = afterComm.getOrNull(11)?.toLongOrNull() ?: return null
                val stime = afterComm.getOrNull(12)?.toLongOrNull() ?: return null
                utime + stime
            }
        } catch (_: Exception) {
            null
        }
    }

    // Returns pair(total, idle) jiffies across system
    private fun readSystemJiffies(): Pair<Long?, Long>? {
        return try {
            BufferedReader(FileReader("/proc/stat")).use { reader ->
                val line = reader.readLine() ?: return null
                // The first line is read as the aggregate cpu line. After its label is dropped,
                // total is the sum of its numbers and idle the fourth; for example,
                // "cpu 100 0 50 800" gives total 950 and idle 800. Non-numeric tokens are removed
                // before indexing.
                val parts = line.trim().split("\\s+".toRegex())
                if (parts.size < 5) return null
                val values = parts.drop(1).mapNotNull { it.toLongOrNull() }
                // total is null when no token parses, which is why the first element of the pair
                // is nullable.
                val total = values.takeIf { it.isNotEmpty() }?.sum()
                // idle is 4th value (index 3)
                val idle = if (values.size > 3) values[3] else 0L
                total to idle
            }
        } catch (_: Exception) {
            null
        }
    }
}
