/*
 * Keeps the session ID, token, current user, institution and system settings in one process-wide
 * object backed by an MMKV store with ID "config". The companion's init must run first: it builds
 * the object once and fills every field from the store, and getInstance or instance return that
 * same object afterwards but throw before it. Callers edit the public fields in memory, and
 * nothing reaches storage until save writes them all back. The JSON fields are stored as text and
 * parsed again on load.
 */
package com.braderel.douyaorg.configs

import android.content.Context

import com.tencent.mmkv.MMKV

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.error
import org.json.JSONObject

/**
 * 定制化配置文件类，单例模型
 *
 */
class CustomConfig private constructor(ctx: Context) : AnkoLogger {

    /**
     * 获取session ID
     */
    var sessionID: String? = null

    /**
     * 获取短信freeze限制
     */
    var smsFreezeUntil: Long = 0

    /**
     * 获取token
     */
    var token: String? = null

    /**
     * 获取token过期时间
     */
    var tokenExpireTime: Int = 0

    /**
     * Stored under "acceptPro"; false when never saved.
     */
    var acceptPro: Boolean = false

    /**
     * 获取当前用户信息
     */
    var currentUser: JSONObject? = null
    /**
     * Like currentUser, saved as JSON text and removed from storage when null.
     */
    var currentInstitution: JSONObject? = null

    var systemConfig: JSONObject? = null

    /**
     * 参数的本地存储
     */
    private val kv: MMKV = MMKV.mmkvWithID("config")
    var isFirstOpen: Boolean = true
    var channel: String? = null

    /**
     * 保存参数到文件
     */
    fun save() {
        // Channel is written only when non-null, so setting it to null does not clear a previously
        // stored value.
        this.channel?.also { this.kv.encode("channel", it) }
        this.kv.encode("sessionID", this.sessionID)
        this.kv.encode("token", this.token)
        this.kv.encode("tokenExpireTime", this.tokenExpireTime)
        this.kv.encode("smsFreezeUntil", this.smsFreezeUntil)
        this.kv.encode("acceptPro", this.acceptPro)
        this.kv.encode("isFirstOpen", this.isFirstOpen)

        // Removing the key instead of storing text makes load find no value and restore null.
        if (this.currentUser == null) {
            this.kv.removeValueForKey("currentUserInfo")
        } else {
            this.kv.encode("currentUserInfo", this.currentUser.toString())
        }

        if (this.currentInstitution == null) {
            this.kv.removeValueForKey("currentInstitutionInfo")
        } else {
            this.kv.encode("currentInstitutionInfo", this.currentInstitution.toString())
        }

        if (this.systemConfig == null) {
            this.kv.removeValueForKey("systemConfig")
        } else {
            this.kv.encode("systemConfig", this.systemConfig.toString())
        }
    }

    /**
     * 伴生对象，相当于java的static
     */
    companion object : AnkoLogger {
        /**
         * Holds the one instance created by init; null until init runs.
         */
        private var single: CustomConfig? = null

        private fun load(context: Context): CustomConfig {
            val config = CustomConfig(context)
            config.channel = config.kv.decodeString("channel", null)
            config.sessionID =  config.kv.decodeString("sessionID", null)
            config.token = config.kv.decodeString("token", null)
            config.tokenExpireTime = config.kv.decodeInt("tokenExpireTime", 0)
            config.smsFreezeUntil = config.kv.decodeLong("smsFreezeUntil", 0)
            config.acceptPro = config.kv.decodeBool("acceptPro", false)
            // Without a stored value this keeps the field's initial true.
            config.isFirstOpen = config.kv.decodeBool("isFirstOpen", true)

            val userStr = config.kv.decodeString("currentUserInfo", null)
            // Blank or unparsable text yields null; a parse failure is logged instead of thrown,
            // so a corrupt entry only clears this field.
            val user = if (userStr.isNullOrBlank()) null else {
                try {
                    JSONObject(userStr)
                } catch (e: Exception) {
                    error("json format userInfo error:", e)
                    null
                }
            }
            config.currentUser = user

            val instituteStr = config.kv.decodeString("currentInstitutionInfo", null)
            val institute = if (instituteStr.isNullOrBlank()) null else {
                try {
                    JSONObject(instituteStr)
                } catch (e: Exception) {
                    error("json format institutionInfo error:", e)
                    null
                }
            }
            config.currentInstitution = institute

            val systemStr = config.kv.decodeString("systemConfig", null)
            val systemConfig = if (systemStr.isNullOrBlank()) null else {
                try {
                    JSONObject(systemStr)
                } catch (e: Exception) {
                    error("json format institutionInfo error:", e)
                    null
                }
            }
            config.systemConfig = systemConfig
            return config
        }

        fun init(context: Context) {
            // Only the first call loads; later calls keep the existing object and ignore their
            // context.
            if (single == null) {
                single = load(context)
            }
        }

        fun getInstance(): CustomConfig {
            // NotImplementedError here means init has not been called yet.
            return single ?: throw NotImplementedError("Config need init first")
        }

        /**
         * Renames the JVM getter to instance() because its default name, getInstance(), would
         * clash with the function above.
         */
        @get:JvmName("instance")
        val instance: CustomConfig
            get() = getInstance()
    }
}
