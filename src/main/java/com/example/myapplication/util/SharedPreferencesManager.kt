/*
 * Wraps one private preferences file that holds login fields, the check-in date, the theme mode,
 * arbitrary string and long values, and per-comic reading records. getInstance shares one instance
 * built on the application context. Reads go to the preferences object, and writes go through one
 * editor kept for the instance's lifetime, each followed by apply. Reading records are stored as
 * JSON text under keys built from the comic and chapter IDs, and the getters and
 * clearReadingRecords rebuild those keys the same way.
 */
package com.example.myapplication.util

import android.content.Context
import android.content.SharedPreferences
import androidx.appcompat.app.AppCompatDelegate
import org.json.JSONObject

/**
 * SharedPreferences管理工具类
 * 用于管理应用的持久化存储
 */
class SharedPreferencesManager(context: Context) {

    private val preferences: SharedPreferences =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    /**
     * Every writer shares this one editor. apply updates the in-memory values at once and saves to
     * disk asynchronously.
     */
    private val editor: SharedPreferences.Editor = preferences.edit()

    companion object {
        private const val PREF_NAME = "user_preferences"
        private const val KEY_IS_LOGGED_IN = "is_logged_in"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_USERNAME = "username"
        private const val KEY_NICHEN = "nichen"
        private const val KEY_TEL = "tel"
        private const val KEY_VIP = "vip"
        private const val KEY_VIP_TIME = "viptime"
        private const val KEY_TOKEN = "token"
        private const val KEY_COIN = "coin"
        private const val KEY_TICKET = "ticket"
        private const val KEY_LAST_CHECKIN_DATE = "last_checkin_date"
        private const val KEY_THEME_MODE = "theme_mode"

        // 单例实例
        @Volatile
        private var instance: SharedPreferencesManager? = null

        /**
         * 获取单例实例
         */
        fun getInstance(context: Context): SharedPreferencesManager {
            // Double-checked locking: the volatile read skips the lock once the instance is set,
            // and the second check inside synchronized stops two threads from each creating one.
            // Later calls ignore their context argument.
            return instance ?: synchronized(this) {
                // Using applicationContext keeps the singleton from holding an activity.
                instance ?: SharedPreferencesManager(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }

    /**
     * 保存用户登录信息
     */
    fun saveLoginStatus(
        isLoggedIn: Boolean,
        userId: String? = null,
        username: String? = null,
        nichen: String? = null,
        tel: String? = null,
        vip: String? = null,
        viptime: String? = null,
        token: String? = null,
        coin: Int? = null,
        ticket: Int? = null
    ) {
        editor.run {
            putBoolean(KEY_IS_LOGGED_IN, isLoggedIn)

            // When logged in, only non-null arguments are written. A null leaves any earlier
            // stored value, so a partial update keeps the other fields.
            if (isLoggedIn) {
                userId?.let { putString(KEY_USER_ID, it) }
                username?.let { putString(KEY_USERNAME, it) }
                nichen?.let { putString(KEY_NICHEN, it) }
                tel?.let { putString(KEY_TEL, it) }
                vip?.let { putString(KEY_VIP, it) }
                viptime?.let { putString(KEY_VIP_TIME, it) }
                token?.let { putString(KEY_TOKEN, it) }
                coin?.let { putInt(KEY_COIN, it) }
                ticket?.let { putInt(KEY_TICKET, it) }
            } else {
                // 退出登录时清除用户相关信息
                remove(KEY_USER_ID)
                remove(KEY_USERNAME)
                remove(KEY_NICHEN)
                remove(KEY_TEL)
                remove(KEY_VIP)
                remove(KEY_VIP_TIME)
                remove(KEY_TOKEN)
                remove(KEY_COIN)
                remove(KEY_TICKET)
            }

            // One apply commits the flag together with all puts or removals. Logging out keeps the
            // check-in date, theme mode and reading records.
            apply()
        }
    }

    /**
     * 获取用户登录状态
     */
    fun isLoggedIn(): Boolean {
        // Missing keys read as false, null or 0, so a fresh install looks logged out with zero
        // coins and tickets.
        return preferences.getBoolean(KEY_IS_LOGGED_IN, false)
    }

    /**
     * 获取用户ID
     */
    fun getUserId(): String? {
        return preferences.getString(KEY_USER_ID, null)
    }

    /**
     * 获取用户名
     */
    fun getUsername(): String? {
        return preferences.getString(KEY_USERNAME, null)
    }

    /**
     * 获取用户昵称
     */
    fun getNichen(): String? {
        return preferences.getString(KEY_NICHEN, null)
    }

    /**
     * 获取用户手机号
     */
    fun getTel(): String? {
        return preferences.getString(KEY_TEL, null)
    }

    /**
     * 获取用户VIP状态
     */
    fun getVip(): String? {
        return preferences.getString(KEY_VIP, null)
    }

    /**
     * 获取用户VIP到期时间
     */
    fun getVipTime(): String? {
        return preferences.getString(KEY_VIP_TIME, null)
    }

    /**
     * 获取用户Token
     */
    fun getToken(): String? {
        return preferences.getString(KEY_TOKEN, null)
    }

    /**
     * 获取用户金币数量
     */
    fun getCoin(): Int {
        return preferences.getInt(KEY_COIN, 0)
    }

    /**
     * 获取用户ticket数量
     */
    fun getTicket(): Int {
        return preferences.getInt(KEY_TICKET, 0)
    }

    /**
     * 获取上次签到日期
     */
    fun getLastCheckinDate(): String {
        return preferences.getString(KEY_LAST_CHECKIN_DATE, "") ?: ""
    }

    /**
     * 保存上次签到日期
     */
    fun saveLastCheckinDate(date: String) {
        editor.putString(KEY_LAST_CHECKIN_DATE, date).apply()
    }

    /**
     * 保存String类型数据
     */
    fun setString(key: String, value: String) {
        editor.putString(key, value).apply()
    }

    /**
     * 获取String类型数据
     */
    fun getString(key: String, defaultValue: String): String {
        // getString's return type is nullable, so the elvis returns defaultValue if null comes
        // back.
        return preferences.getString(key, defaultValue) ?: defaultValue
    }

    /**
     * 保存Long类型数据
     */
    fun setLong(key: String, value: Long) {
        editor.putLong(key, value).apply()
    }

    /**
     * 获取Long类型数据
     */
    fun getLong(key: String, defaultValue: Long): Long {
        return preferences.getLong(key, defaultValue)
    }

    /**
     * 清空所有SharedPreferences数据
     */
    fun clearAll() {
        // clear removes every key in this file, including login, theme and all reading records.
        editor.clear().apply()
    }

    /**
     * 移除特定key的数据
     */
    fun remove(key: String) {
        editor.remove(key).apply()
    }

    /**
     * 保存阅读记录，包括漫画ID、章节ID、当前页数等信息
     * @param comicId 漫画ID
     * @param chapterId 章节ID
     * @param chapterName 章节名称
     * @param currentPage 当前阅读页数
     * @param totalPages 总页数
     */
    fun saveReadingRecord(
        comicId: String,
        chapterId: String,
        chapterName: String,
        currentPage: Int,
        totalPages: Int
    ) {
        // 保存阅读记录的键名由漫画ID和章节ID组成，确保唯一性
        val recordKey = "reading_record_${comicId}_${chapterId}"

        // 阅读记录以JSON格式存储
        val recordValue = "{\"comicId\":\"$comicId\",\"chapterId\":\"$chapterId\",\"chapterName\":${JSONObject.quote(chapterName)}," +
            "\"currentPage\":$currentPage,\"totalPages\":$totalPages,\"timestamp\":${System.currentTimeMillis()}}"

        // Each call writes two keys: one per comic and chapter, kept until cleared, and one per
        // comic that is overwritten every time. For example, comic 12 and chapter 3 give
        // reading_record_12_3 and comic_latest_reading_12. chapterName goes through
        // JSONObject.quote, so quotes in it keep the text valid JSON.
        editor.putString(recordKey, recordValue).apply()

        // 同时保存最新阅读记录，方便快速获取
        val latestReadingKey = "comic_latest_reading_${comicId}"
        // currentTimeMillis is read again here, so this timestamp may differ from the one in the
        // per-chapter record.
        val latestReadingValue = "{\"comicId\":\"$comicId\",\"chapterId\":\"$chapterId\",\"chapterName\":${JSONObject.quote(chapterName)}," +
            "\"currentPage\":$currentPage,\"totalPages\":$totalPages,\"timestamp\":${System.currentTimeMillis()}}"

        editor.putString(latestReadingKey, latestReadingValue).apply()
    }

    /**
     * 获取特定漫画和章节的阅读记录
     * @param comicId 漫画ID
     * @param chapterId 章节ID
     * @return 阅读记录的JSON字符串，如果不存在则返回null
     */
    fun getReadingRecord(comicId: String, chapterId: String): String? {
        // Must match the key format used in saveReadingRecord, or saved records are not found.
        val recordKey = "reading_record_${comicId}_${chapterId}"
        return preferences.getString(recordKey, null)
    }

    /**
     * 获取特定漫画的最新阅读记录
     * @param comicId 漫画ID
     * @return 阅读记录的JSON字符串，如果不存在则返回null
     */
    fun getLatestReadingRecord(comicId: String): String? {
        val latestReadingKey = "comic_latest_reading_${comicId}"
        return preferences.getString(latestReadingKey, null)
    }

    /**
     * 清除特定漫画的阅读记录
     * @param comicId 漫画ID
     */
    fun clearReadingRecords(comicId: String) {
        // 清除最新阅读记录
        val latestReadingKey = "comic_latest_reading_${comicId}"
        editor.remove(latestReadingKey).apply()

        // 清除所有该漫画的历史阅读记录
        val allEntries = preferences.all
        // preferences.all already shows changes applied through the editor, because apply updates
        // memory first. The prefix ends in an underscore and selects every chapter record of this
        // comic.
        val keysToRemove = allEntries.keys.filter { key ->
            key.startsWith("reading_record_${comicId}_")
        }

        for (key in keysToRemove) {
            // Each removal is applied on its own.
            editor.remove(key).apply()
        }
    }

    /**
     * 保存主题模式设置
     * @param themeMode 主题模式
     */
    fun saveThemeMode(themeMode: Int) {
        editor.putInt(KEY_THEME_MODE, themeMode).apply()
    }

    /**
     * 获取主题模式设置
     * @return 主题模式，未设置时为-1
     */
    fun getThemeMode(): Int {
        // An unset key reads as AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM.
        return preferences.getInt(KEY_THEME_MODE, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }
}
