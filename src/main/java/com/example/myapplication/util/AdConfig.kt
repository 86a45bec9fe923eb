/*
 * Holds compile-time ad settings as const values: the application ID, one placement ID per ad
 * format in Placement, and SDK flags in Config, read directly as AdConfig.Placement.SPLASH and
 * similar.
 */
package com.example.myapplication.util

/**
 * 广告配置类
 * 包含应用ID和广告位ID
 */
object AdConfig {
    const val APP_ID = "YOUR_APP_ID"
    
    // 广告位ID
    object Placement {
        const val SPLASH = "YOUR_SPLASH_PLACEMENT_ID" // 开屏广告位ID
        const val FEED = "YOUR_FEED_PLACEMENT_ID" // 信息流广告位ID
        const val BANNER = "YOUR_BANNER_PLACEMENT_ID" // 横幅广告位ID
        const val INTERSTITIAL = "YOUR_INTERSTITIAL_PLACEMENT_ID" // 插页广告位ID
        const val REWARDED_VIDEO = "YOUR_REWARDED_VIDEO_PLACEMENT_ID" // 激励视频广告位ID
        const val FULLSCREEN_INTERSTITIAL = "YOUR_FULLSCREEN_INTERSTITIAL_PLACEMENT_ID" // 全屏视频广告位ID
    }
    
    // 广告SDK配置
    object Config {
        const val IS_ADULT = true // 是否成年用户（根据实际业务设置）
        const val DEBUG_ENABLE = false // 调试模式（发布时设为false）
        const val PERSONALIZED_ADVERTISING = true // 个性化广告
    }
}
