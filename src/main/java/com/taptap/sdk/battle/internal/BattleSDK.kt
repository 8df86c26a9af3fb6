/*
 * Starts and stops the native online-battle library. `initialize` loads the shared library and
 * builds a JSON config string from the cache directory, region, locale, Android ID and plugin
 * version. It then hands that string to the native initialize, and only a return of 0 sets the
 * volatile flag. That flag gates `finalize`, `getVersion` and `getGitCommit`, so those do nothing
 * useful until initialization has succeeded. Failures are logged rather than thrown to callers.
 */
package com.taptap.sdk.battle.internal

import android.content.Context
import com.taptap.sdk.initializer.api.model.RegionType
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.identifier.TapIdentifierUtil
import com.taptap.sdk.kit.internal.logError
import com.taptap.sdk.kit.internal.logInfo
import com.taptap.sdk.onlinebattle.internal.TapOnlineBattleRemote
import java.util.Locale
import org.json.JSONObject

/**
 * Battle Tools SDK 主类
 *
 * 这是启动器，负责：
 * 1. 加载 native 库
 * 2. 生成 JSON 配置
 * 3. 调用 native 侧的 initialize/finalize
 */
internal object BattleSDK {

    /**
     * Passed to System.loadLibrary, which on Android resolves it to libonlinebattle_sdk.so in the
     * app's native library path.
     */
    private const val NATIVE_LIB_NAME = "onlinebattle_sdk"

    /**
     * 初始化标志
     */
    @Volatile
    private var isInitialized = false

    /**
     * 初始化 SDK
     *
     * 步骤：
     * 1. 加载 native 库
     * 2. 生成 JSON 配置
     * 3. 调用 native 侧的 initialize
     *
     * @param context Android Context
     */
    fun initialize(context: Context) {
        // Only a successful run sets the flag, so after a failed attempt a later call retries
        // library loading and native initialization from the start.
        if (isInitialized) {
            logInfo("Battle SDK 已经初始化")
            return
        }

        try {
            // 1. 加载 native 库
            loadNativeLibrary()

            // 2. 生成 JSON 配置
            val jsonConfig = createConfig(context)

            // 3. 调用 native 侧的 initialize
            logInfo("Battle SDK 开始初始化")
            // A result of 0 means success; any other value is logged as an error code and leaves
            // the SDK uninitialized.
            val result = TapOnlineBattleRemote.initialize(jsonConfig)

            if (result == 0) {
                isInitialized = true
                logInfo("Battle SDK 初始化成功")

                // 显示版本信息
                try {
                    // Kept in its own try so a failing version or commit lookup is only logged and
                    // does not undo the successful initialization.
                    val version = TapOnlineBattleRemote.version()
                    val gitCommit = TapOnlineBattleRemote.gitCommit()
                    // take(8) shortens the commit string for the log; a shorter string is printed
                    // whole.
                    logInfo("Battle SDK version: $version, git: ${gitCommit.take(8)}")
                } catch (e: Exception) {
                    logError("获取 SDK 版本失败", e)
                }
            } else {
                logError("Battle SDK 初始化失败，错误码: $result")
            }
        } catch (throwable: Throwable) {
            // Catches Throwable rather than Exception, so an UnsatisfiedLinkError rethrown by
            // loadNativeLibrary is logged here instead of reaching the caller.
            logError("Battle SDK 初始化异常", throwable)
        }
    }

    /**
     * 释放 SDK 资源
     */
    fun finalize() {
        if (!isInitialized) {
            logInfo("Battle SDK 未初始化，跳过 finalize")
            return
        }

        try {
            // Listeners are cleared and the flag reset only after native finalize returns; if it
            // throws, the flag stays true and finalize can be called again.
            TapOnlineBattleRemote.finalize()
            BattleManager.clearListeners()
            isInitialized = false
            logInfo("Battle SDK finalize 成功")
        } catch (throwable: Throwable) {
            logError("Battle SDK finalize 失败", throwable)
        }
    }

    /**
     * 检查 SDK 是否已初始化
     */
    fun isInitialized(): Boolean {
        return isInitialized
    }

    /**
     * 设置日志级别
     *
     * @param logLevel 日志级别
     * @param logToConsole 是否输出到控制台
     */
    fun setLogLevel(logLevel: Int, logToConsole: Boolean) {
        try {
            // The native call takes the console switch as an int, 1 for true and 0 for false; this
            // method does not check the initialization flag.
            TapOnlineBattleRemote.setLogLevel(logLevel, if (logToConsole) 1 else 0)
            logInfo("设置日志等级: $logLevel, 控制台输出: $logToConsole")
        } catch (throwable: Throwable) {
            logError("设置日志等级失败", throwable)
        }
    }

    /**
     * 获取当前 SDK 版本信息
     */
    fun getVersion(): String? {
        // Null is returned both before initialization and when the native call throws, so callers
        // cannot tell the two apart.
        return if (isInitialized) {
            try {
                TapOnlineBattleRemote.version()
            } catch (e: Exception) {
                logError("Failed to get version", e)
                null
            }
        } else {
            null
        }
    }

    /**
     * 获取当前 SDK Git 提交信息
     */
    fun getGitCommit(): String? {
        return if (isInitialized) {
            try {
                TapOnlineBattleRemote.gitCommit()
            } catch (e: Exception) {
                logError("Failed to get git commit", e)
                null
            }
        } else {
            null
        }
    }

    // ========== Private Methods ==========

    /**
     * 加载 native 库
     */
    private fun loadNativeLibrary() {
        try {
            // 触发类加载
            Class.forName("com.taptap.sdk.onlinebattle.internal.TapOnlineBattleRemote")

            // 显式加载本地库
            System.loadLibrary(NATIVE_LIB_NAME)
            logInfo("Native 库 '$NATIVE_LIB_NAME' 加载成功")
        } catch (throwable: Throwable) {
            logError("Native 库 '$NATIVE_LIB_NAME' 加载失败", throwable)
            // Rethrown so initialize skips building the config and calling native initialize.
            throw throwable
        }
    }

    /**
     * 生成初始化配置 JSON
     *
     * @param context Android Context
     * @return JSON 配置字符串
     */
    private fun createConfig(context: Context): String {
        // dataDir: 不存在时创建
        val dataDir = context.cacheDir.resolve("onlinebattle").apply {
            if (!exists()) {
                mkdirs()
            }
        }

        // region: 根据配置映射为数值，测试环境另有取值
        val region = when (TapTapKit.sdkOptions.region) {
            RegionType.CN -> {
                if (TapTapKit.isRND()) 2 else 0
            }
            RegionType.GLOBAL -> {
                if (TapTapKit.isRND()) 3 else 1
            }
        }

        // language
        val locale = Locale.getDefault()
        // Produces tags such as "zh-CN"; a locale with no country yields a trailing dash, such as
        // "zh-".
        val language = "${locale.language}-${locale.country}"

        // sdkUniqueCode
        val sdkUniqueCode = try {
            // Reads the ID through TapTapKit's context rather than the passed one, and falls back
            // to "unknown" if reading throws.
            TapIdentifierUtil.getAndroidID(TapTapKit.getContext())
        } catch (e: Exception) {
            "unknown"
        }

        // 从 BuildConfig 获取版本信息
        val pluginVersion = try {
            // VERSION_NAME is read by reflection; a missing class or field, or a non-String value,
            // gives "unknown", and the same value feeds both ua and sdkModuleVer.
            val field = Class.forName("com.taptap.sdk.battle.BuildConfig").getField("VERSION_NAME")
            field.get(null) as? String ?: "unknown"
        } catch (e: Exception) {
            "unknown"
        }


        // 构建 JSON 配置
        val json = JSONObject().apply {
            put("region", region)
            put("logToConsole", 1) // 1=true
            put("logLevel", 3)
            put("dataDir", dataDir.absolutePath)
            put("ua", "TapSDK-Android/$pluginVersion")
            put("lang", language)
            put("platform", "Android")
            // deviceId: 设备唯一标识
            put("deviceId", sdkUniqueCode)
            put("sdkArtifact", "Android")
            put("sdkModuleVer", pluginVersion)
        }

        return json.toString()
    }
}
