package com.example.myapplication

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager2.widget.ViewPager2
import com.example.myapplication.adapter.BannerAdapter
import com.example.myapplication.model.Banner
import com.example.myapplication.network.ComicApiService
import com.squareup.picasso.Picasso

class MainActivity : AppCompatActivity() {
    // 轮播图相关变量
    private lateinit var bannerViewPager: ViewPager2
    private lateinit var bannerAdapter: BannerAdapter
    private lateinit var bannerIndicator: LinearLayout
    /**
     * The adapter shares this list, so it is mutated in place and followed by
     * notifyDataSetChanged.
     */
    private val bannerList = mutableListOf<Banner>()
    private var currentBannerPosition = 0
    private var bannerTimer: java.util.Timer? = null
    // API服务
    private lateinit var comicApiService: ComicApiService
    
    // 滑动手势检测相关变量
    private var startX = 0f
    private var startY = 0f
    private var endX = 0f
    private var endY = 0f
    private val SWIPE_THRESHOLD: Int // 最小滑动距离阈值
    // 轮播图控件初始化
    private fun initBanner() {
        // ViewPager2适配器
        bannerAdapter = BannerAdapter(bannerList) { banner ->
            onBannerClick(banner)
        }
        bannerViewPager.adapter = bannerAdapter
        // 设置卡片缩放效果
        bannerViewPager.setPageTransformer { page, position ->
            val scale = 0.85f + (1 - kotlin.math.abs(position)) * 0.15f
            // Scale runs from 1.0 for the centred page (position 0) down to 0.85 one page away,
            // and alpha from 1.0 down to 0.7. Pages further than one page away shrink and fade
            // below those values.
            val alpha = 0.7f + (1 - kotlin.math.abs(position)) * 0.3f
            
            page.scaleX = scale
            page.scaleY = scale
            page.alpha = alpha
            
            // 添加Y轴移动效果，突出中心卡片
            val yOffset = (1 - scale) * 50
            // A centred page gets an offset of 0; a neighbour at scale 0.85 is pushed down 0.15 *
            // 50 = 7.5 px.
            page.translationY = yOffset
        }
        // 添加页面切换监听
        bannerViewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // Keeping this in sync means the timer continues from a page the user swiped to,
                // not from its own last position.
                currentBannerPosition = position
                updateBannerIndicator(position)
                // 更新背景模糊效果
                updateBlurBackground(position)
            }
        })
        // 创建指示器
        createBannerIndicator()
        // 启动自动滚动
        startBannerTimer()
    }
    // 更新模糊背景
    private fun updateBlurBackground(position: Int) {
        if (bannerList.isNotEmpty() && position < bannerList.size) {
            val currentBanner = bannerList[position]
            // 加载当前轮播图作为背景
            loadBannerImageForBlur(currentBanner.imageUrl)
        }
    }
    // 加载轮播图作为模糊背景
    private fun loadBannerImageForBlur(imageUrl: String) {
        // 解析可能包含多个图片URL的字符串
        val cleanUrl = imageUrl.trim()

        
        // 解析特殊的图片URL格式，如 "&lt;img...src="https://...",<img...src="https://..."&gt;"
        var processedUrl = cleanUrl
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&quot;", "\"")
            .replace("&apos;", "'")
        
        // 提取第一个图片URL
        val srcPattern = Regex("""<img[^>]*src\s*=\s*["'`]([^"'`]+)["'`][^>]*>""", RegexOption.IGNORE_CASE)
        val matchResult = srcPattern.find(processedUrl)
        
        // The first image src attribute wins. Otherwise the first http(s) URL up to a comma or
        // whitespace is used. Otherwise the whole unescaped string is used.
        val urlToLoad = if (matchResult != null) {
            matchResult.groupValues[1]
        } else {
            // 如果没有找到src属性，尝试提取https://开头的URL
            val httpsPattern = Regex("(https?://[^,\\s]+)")
            val httpsMatch = httpsPattern.find(processedUrl)
            if (httpsMatch != null) {
                httpsMatch.groupValues[1]
            } else {
                processedUrl
            }
        }

        
        // 进一步清理URL
        val finalUrl = urlToLoad
            .replace(",", "")  // 移除逗号
            .trim()
        
        val fullUrl = if (!finalUrl.startsWith("http")) {
            val baseUrl = "https://"
            baseUrl + finalUrl
        } else {
            finalUrl
        }
        
        // 创建一个临时ImageView用于加载图片
        val tempImageView = ImageView(this)
        // 使用Picasso的专用回调加载图片
        Picasso.get()
            .load(fullUrl)
            .placeholder(R.mipmap.apptb)
            .error(R.mipmap.apptb)
            .into(tempImageView, BannerImageForBlurCallback(tempImageView, this))
    }
    // 应用模糊效果
    internal fun blurBitmap(bitmap: Bitmap, radius: Float): Bitmap {
        // 降低图片分辨率以提高性能
        val inputBitmap = Bitmap.createScaledBitmap(bitmap, 
            (bitmap.width * 0.2f).toInt(), // 降低到20%分辨率
            (bitmap.height * 0.2f).toInt(), 
            false)
        // The result stays at the reduced size, e.g. a 1000x500 source yields a 200x100 blurred
        // bitmap. Callers must scale it back up for display.
        val outputBitmap = Bitmap.createBitmap(inputBitmap)
        
        // A RenderScript context is created and destroyed on every call, so nothing is held
        // between blurs.
        val rs = RenderScript.create(this)
        
        val input = Allocation.createFromBitmap(rs, inputBitmap)
        val output = Allocation.createFromBitmap(rs, outputBitmap)
        val script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs))
        
        script.setInput(input)
        // ScriptIntrinsicBlur accepts radii in (0, 25] only; other values make it throw.
        script.setRadius(radius) 
        script.forEach(output)
        output.copyTo(outputBitmap)
        
        // 清理资源
        input.destroy()
        output.destroy()
        script.destroy()
        rs.destroy()
        // Only the scaled copy is recycled; the caller's bitmap is left untouched.
        inputBitmap.recycle()
        
        return outputBitmap
    }
    // 获取轮播图数据
    private fun fetchBannerData() {
        comicApiService.getBanners(
            success = { bannerResponse ->
                runOnUiThread {
                    try {
                        val banners = bannerResponse.getBanners()
                        // An empty list, a parse exception and a network error all end in the same
                        // three default banners.
                        if (banners.isNotEmpty()) {
                            bannerList.clear()
                            bannerList.addAll(banners)
                            bannerAdapter.notifyDataSetChanged()
                            // 更新指示器
                            createBannerIndicator()
                            updateBannerIndicator(0)
                            // 更新模糊背景
                            updateBlurBackground(0)
                        } else {
                            addDefaultBanners()
                        }
                    } catch (e: Exception) {
                        android.util.Log.e("MainActivity", "轮播图数据解析错\uFFFD? ${e.message}", e)
                        addDefaultBanners()
                    }
                }
            },
            error = { exception ->
                runOnUiThread {
                    android.util.Log.e("MainActivity", "获取轮播图失\uFFFD? ${exception.message}", exception)
                    addDefaultBanners()
                }
            }
        )
    }
    // 添加默认轮播图数据
    private fun addDefaultBanners() {
        bannerList.clear()
        // 添加默认轮播图
        bannerList.add(Banner("1", "热门漫画推荐", "", "https://comics.example/static/images/banner1.jpg"))
        bannerList.add(Banner("2", "新漫画上线", "", "https://comics.example/static/images/banner2.jpg"))
        bannerList.add(Banner("3", "限时优惠活动", "", "https://comics.example/static/images/banner3.jpg"))
        bannerAdapter.notifyDataSetChanged()
        createBannerIndicator()
        updateBannerIndicator(0)
        // 更新模糊背景
        updateBlurBackground(0)
    }
    // 创建轮播图指示器
    private fun createBannerIndicator() {
        // Old dots are cleared so the dot count always equals bannerList.size. The first dot
        // starts selected.
        bannerIndicator.removeAllViews()
        for (i in bannerList.indices) {
            val dot = View(this)
            // LayoutParams sizes and margins are in pixels, so the dots get smaller on denser
            // screens.
            val params = LinearLayout.LayoutParams(8, 8)
            params.setMargins(4, 0, 4, 0)
            dot.layoutParams = params
            dot.setBackgroundResource(if (i == 0) R.drawable.indicator_selected else R.drawable.indicator_unselected)
            bannerIndicator.addView(dot)
        }
    }
    // 更新轮播图指示器
    private fun updateBannerIndicator(position: Int) {
        // This loops over the existing dots, so a position with no matching dot leaves every dot
        // unselected.
        for (i in 0 until bannerIndicator.childCount) {
            val dot = bannerIndicator.getChildAt(i)
            if (i == position) {
                dot.setBackgroundResource(R.drawable.indicator_selected)
                // 添加选中动画效果
                dot.animate()
                    .scaleX(1.4f)
                    .scaleY(1.4f)
                    .setDuration(300)
                    .start()
            } else {
                dot.setBackgroundResource(R.drawable.indicator_unselected)
                dot.animate()
                    .scaleX(1.0f)
                    .scaleY(1.0f)
                    .setDuration(300)
                    .start()
            }
        }
    }
    // 启动自动滚动定时器
    private fun startBannerTimer() {
        // Cancelling first means repeated calls never leave two timers advancing the pager.
        stopBannerTimer()
        bannerTimer = java.util.Timer()
        // The first switch happens after 4 s, then every 4 s, on the Timer's own thread.
        bannerTimer?.schedule(object : java.util.TimerTask() {
            override fun run() {
                // ViewPager2 must be changed on the UI thread, hence runOnUiThread.
                runOnUiThread {
                    currentBannerPosition++
                    if (currentBannerPosition >= bannerList.size) {
                        currentBannerPosition = 0
                    }
                    bannerViewPager.setCurrentItem(currentBannerPosition, true)
                }
            }
        }, 4000, 4000) // 每4秒切换一次
    }
    // 停止自动滚动定时器
    private fun stopBannerTimer() {
        bannerTimer?.cancel()
        bannerTimer = null
    }
    // 轮播图点击事件
    private fun onBannerClick(banner: Banner) {
        // 优先使用linkUrl，如果为空则使用id
        val comicId = if (banner.linkUrl.isNotEmpty()) banner.linkUrl else banner.id
        // linkUrl is preferred over id. If both are empty, the click does nothing.
        if (comicId.isNotEmpty()) {
            // 跳转到漫画详情页
            val intent = Intent(this, ComicDetailActivity::class.java)
            intent.putExtra("comic_id", comicId)
            intent.putExtra("comic_name", banner.title)
            intent.putExtra("comic_cover", banner.imageUrl)
            startActivity(intent)
        }
    }
    // 检查应用更新
    private fun checkAppUpdate() {
        val currentVersion = getCurrentVersion()
        comicApiService.checkAppUpdate(
            success = { appUpdateInfo ->
                runOnUiThread {
                    try {
                        // 获取更新信息（优先检查data字段，如果为空则检查list字段）
                        val updateData = appUpdateInfo.data ?: appUpdateInfo.list
                        // The data field is preferred over list; if both are null, no dialog is
                        // shown.
                        if (updateData != null) {
                            if (isNewVersionAvailable(currentVersion, updateData.version)) {
                                showUpdateDialog(updateData)
                            }
                        }
                    } catch (e: Exception) {
                        android.util.Log.e("MainActivity", "解析应用更新信息失败: ${e.message}", e)
                    }
                }
            },
            error = { error ->
                runOnUiThread {
                    android.util.Log.e("MainActivity", "检查应用更新失败: ${error.message}", error)
                }
            }
        )
    }
    // 获取当前应用版本号
    private fun getCurrentVersion(): String {
        return try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            // A missing versionName falls back to "1.0.0".
            packageInfo.versionName ?: "1.0.0"
        } catch (e: Exception) {
            android.util.Log.e("MainActivity", "获取当前版本号失败: ${e.message}", e)
            "1.0.0"
        }
    }
    // 检查是否有新版本
    private fun isNewVersionAvailable(currentVersion: String, latestVersion: String): Boolean {
        return try {
            // 简单的版本号比较，假设版本号格式为 x.y.z
            val currentParts = currentVersion.split(".").map { it.toInt() }
            // Shorter versions are padded with zeros, so "1.2" against "1.10" compares [1,2] with
            // [1,10] and reports an update. A non-numeric part such as "1.0-beta" throws, and the
            // method returns false.
            val latestParts = latestVersion.split(".").map { it.toInt() }
            
            // 确保两个版本号有相同的长度
            val maxLength = maxOf(currentParts.size, latestParts.size)
            val normalizedCurrent = currentParts.toMutableList().apply { 
                while (size < maxLength) add(0) 
            }
            val normalizedLatest = latestParts.toMutableList().apply { 
                while (size < maxLength) add(0) 
            }
            
            // 逐位比较版本号
            for (i in 0 until maxLength) {
                if (normalizedLatest[i] > normalizedCurrent[i]) {
                    return true
                } else if (normalizedLatest[i] < normalizedCurrent[i]) {
                    return false
                }
            }
            false // 版本号相同
        } catch (e: Exception) {
            android.util.Log.e("MainActivity", "比较版本号失败: ${e.message}", e)
            false
        }
    }
    // 显示更新弹窗
    private fun showUpdateDialog(updateData: com.example.myapplication.model.UpdateData) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("发现新版本${updateData.version}")
        builder.setMessage(updateData.update_content)
        // A forced update can't be cancelled by back or by touching outside, and it gets no cancel
        // button. Tapping the positive button still dismisses the dialog after starting the
        // download intent.
        builder.setCancelable(!updateData.force_update)
        
        // 更新按钮
        builder.setPositiveButton("立即更新") { dialog, which ->
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(updateData.download_url)
            startActivity(intent)
        }
        // 非强制更新显示取消按钮
        if (!updateData.force_update) {
            builder.setNegativeButton("稍后再说") { dialog, which ->
                dialog.dismiss()
            }
        }
        builder.show()
    }
    // 处理滑动手势
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                startX = ev.x
                startY = ev.y
                Log.d("MainActivity", "ACTION_DOWN - startX: $startX, startY: $startY")
            }
            MotionEvent.ACTION_UP -> {
                endX = ev.x
                endY = ev.y
                Log.d("MainActivity", "ACTION_UP - endX: $endX, endY: $endY")
                // Only horizontal travel counts; vertical distance is ignored.
                if (Math.abs(endX - startX) > SWIPE_THRESHOLD) {
                    // 检查触摸区域
                    if (isTouchInAllowedArea()) {
                        handleSwipeGesture()
                        // Children never receive this ACTION_UP, so a press that moved past the
                        // threshold inside the allowed area produces no click.
                        return true // 消费事件，不传递给子View
                    }
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }
}
