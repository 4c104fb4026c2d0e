/*
 * Loads remote images into views and bitmaps through one Picasso instance whose OkHttp client
 * writes to a size-limited disk cache. Callers get an ImageRequestBuilder from newBuilder, with or
 * from, set a source (an Image, a ValidImage or a plain URL) and options, then ask for a view
 * load, a bitmap, raw bytes or a response body. A view load may first check the HTTP cache and
 * hand the builder back to the media view for on-demand loading, decode a GIF into an animated
 * Movie drawable, or wait for the view's first layout before giving Picasso a sized request. All
 * builders share a weak Movie cache and a map of in-flight GIF downloads, both read and written
 * only while holding the movieCache lock.
 */
package flipboard.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Movie
import android.graphics.drawable.Animatable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.Log
import android.util.Pair
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.ImageView
import androidx.collection.ArrayMap
import com.jakewharton.rxbinding4.view.layoutChanges
import com.squareup.picasso.Callback
import com.squareup.picasso.LruCache
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import com.squareup.picasso.Target
import core.R
import app.common.FileUtil
import app.common.ViewUtils
import io.reactivex.rxjava3.schedulers.Schedulers
import flipboard.app.flipping.DetailView
import flipboard.gui.FLMediaView
import flipboard.gui.MovieDrawable
import flipboard.model.Image
import flipboard.model.ValidImage
import flipboard.preference.CacheSettingsFragment
import flipboard.service.FlipboardManager
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import okio.Buffer
import okio.ForwardingSource
import okio.buffer
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.LinkedHashSet
import io.reactivex.rxjava3.core.Emitter
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.functions.Consumer
import rx.ActivityTransformers
import observers.ObserverAdapter
import rx.Result
import actions.CircleTransform
import actions.CrashLogger
import actions.FocusCropTransformation
import actions.HttpCache
import actions.ImageSource
import actions.PageLayout
import actions.ValidImageSource
import actions.bindTo
import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.ResponseBody

/**
 * The init block runs on first access of this object and installs the Picasso singleton, so
 * Picasso.get() inside a builder works once ImageLoader has been touched; builders made through
 * newBuilder, with or from always touch it first.
 */
object ImageLoader {
    /**
     * Built on first use by okHttpClient or clearDiskCache. The size is at least 32 MB: a chosen
     * setting of 16 gives max(32, 16) = 32, so 33554432 bytes; a setting of 100 gives 104857600
     * bytes.
     */
    private val diskCache: Cache by lazy {
        val context = FlipboardManager.instance.appContext
        val file = HttpCache.cacheDirectory(context, "image-download-cache", true)
        val maxSize = CacheSettingsFragment.selectedCacheSize().sizeMegabytes
        val size = 1024 * 1024 * kotlin.math.max(32, maxSize)
        Cache(file, size.toLong())
    }
    /**
     * Decoded GIF movies keyed by original URL, held weakly so a Movie can be collected once no
     * drawable uses it. This map is also the lock for observableCache.
     */
    private val movieCache = ArrayMap<String, WeakReference<Movie>>(16)
    /**
     * Shared, still-running GIF download-and-decode streams keyed by URL, so concurrent requests
     * for one GIF share a single download; each entry is removed when its stream finishes or loses
     * all subscribers.
     */
    private val observableCache = ArrayMap<String, Observable<out Drawable>>()
    val logger: FlipLog = FlipLog.create("gif_loading")

    private const val DISK_CACHE_DIR_NAME = "image_manager_disk_cache"
    /**
     * Once this flag is true the old directory is never looked for again.
     */
    private const val CLEARED_CACHE_PREF_KEY = "has_cleared_old_glide_cache"

    /**
     * Derived from the network monitor's client with the disk cache added. Both interceptors go
     * into the application interceptor list, which runs them in the order added:
     * ImageNetworkInterceptor first, then RequestUrlInterceptor.
     */
    val okHttpClient: OkHttpClient by lazy {
        FlipboardManager.instance.networkMonitor.httpClient().newBuilder().apply {
            cache(diskCache)
            interceptors().add(ImageNetworkInterceptor())
            addInterceptor(RequestUrlInterceptor())
        }.build()
    }

    /**
     * Assigned in init before the Picasso singleton is built around it; clearMemoryCache clears
     * the same instance Picasso uses.
     */
    private lateinit var picassoLruCache: LruCache

    /**
     * Strong references to pending Picasso targets, removed once they finish.
     */
    private val targets: MutableSet<Target> = LinkedHashSet()

    /**
     * Picasso.setSingletonInstance throws if a singleton already exists, so this must be the only
     * place that installs one, and it must happen before any Picasso.get().
     */
    init {
        val context = FlipboardManager.instance.appContext
        picassoLruCache = LruCache(context)

        Picasso.setSingletonInstance(Picasso.Builder(context)
            .memoryCache(picassoLruCache)
            .downloader(OkHttp3Downloader(okHttpClient))
            .build()
        )

        val prefs = FlipboardManager.instance.prefs
        // Remove any old disk cache directories that still exist
        if (!prefs.getBoolean(CLEARED_CACHE_PREF_KEY, false)) {
            // Deletion runs one second later rather than inside this init call; the flag is only
            // written after the delete returns, so a throw there leaves the cleanup to be tried on
            // the next start.
            FlipboardManager.instance.postDelayedFunction(1000L) {
                context.cacheDir.takeIf { it != null }?.let { cacheDir ->
                    val folder = File(cacheDir, DISK_CACHE_DIR_NAME)
                    FileUtil.delete(folder)
                }
                // Written even when there was no cache directory, so the check runs at most once
                // after it completes.
                FlipboardManager.instance.prefs.edit().putBoolean(CLEARED_CACHE_PREF_KEY, true).apply()
            }
        }
    }

    /**
     * buildGifObservable reads and writes both maps only under the movieCache lock; code using
     * these accessors should take the same lock to stay consistent with it.
     */
    val movieCacheMap: ArrayMap<String, WeakReference<Movie>>
        get() = movieCache

    val observableCacheMap: MutableMap<String, Observable<out Drawable>>
        get() = observableCache

    /**
     * Evicting may create the lazy disk cache first. IO and interrupt failures are not rethrown;
     * they are logged at debug level, and only when the default logger is enabled.
     */
    @JvmStatic
    fun clearDiskCache() {
        try {
            diskCache.evictAll()
        } catch (e: IOException) {
            val log = FlipLog.defaultLogger
            if (log.isEnabled) {
                // The main logger uses the bare tag; any other logger's name is appended to it, a
                // pattern repeated for every log call below.
                Log.d(if (log === FlipLog.main) FlipLog.tag else "${FlipLog.tag}: ${log.name}",
                    "And exception occurred when clearing image disk cache", e)
            }
        } catch (e: InterruptedException) {
            val log = FlipLog.defaultLogger
            if (log.isEnabled) {
                Log.d(if (log === FlipLog.main) FlipLog.tag else "${FlipLog.tag}: ${log.name}",
                    "And exception occurred when clearing image disk cache", e)
            }
        }
    }

    /**
     * Drops decoded bitmaps from Picasso's memory cache only; files in the disk cache stay.
     */
    @JvmStatic
    fun clearMemoryCache() {
        picassoLruCache.clear()
    }

    /**
     * Each call returns a new mutable builder, so options set for one request never leak into
     * another.
     */
    @JvmStatic
    fun newBuilder(application: Context): RequestBuilder {
        return ImageRequestBuilder(application)
    }

    @JvmStatic
    fun with(context: Context) = newBuilder(context)

    @JvmStatic
    fun from(context: Context) = newBuilder(context)

    /**
     * Source setters return LoadBuilder while option methods return RequestBuilder, so the loading
     * methods are only reachable in a typed chain after a source has been chosen.
     */
    interface RequestBuilder {
        fun setImage(image: Image?): LoadBuilder
        fun setValidImage(image: ValidImage?): LoadBuilder
        fun fallbackUrl(fallback: String?): LoadBuilder
        fun fadeOn(): RequestBuilder
        fun fadeOff(): RequestBuilder
        fun highQualityOn(): RequestBuilder
        fun placeholder(resId: Int): RequestBuilder
        fun placeholderDrawable(placeholderDrawable: Drawable): RequestBuilder
        fun scaleFitCenter(): RequestBuilder
        fun resizeToOriginal(): RequestBuilder
        fun buildLabel(width: Int, height: Int): RequestBuilder

        // The forms callers write: a source by url or image, a circle crop, a border, a fit.
        fun load(url: String?): LoadBuilder = fallbackUrl(url)
        fun load(image: Image?): LoadBuilder = setImage(image)
        fun load(image: ValidImage?): LoadBuilder = setValidImage(image)
        fun loadUrl(url: String?): LoadBuilder = fallbackUrl(url)
        fun loadImage(image: Image?): LoadBuilder = setImage(image)
        // Both circle forms become resizeToOriginal, which in ImageRequestBuilder marks the
        // request sized with 0 and -1, so later loads add CircleTransform(0, -1).
        fun circleCrop(): RequestBuilder = resizeToOriginal()
        fun circle(): RequestBuilder = resizeToOriginal()
        // Width and color are passed as buildLabel's width and height, so they end up as the two
        // CircleTransform arguments.
        fun border(width: Int, color: Int): RequestBuilder = buildLabel(width, color)
        fun fit(): RequestBuilder = scaleFitCenter()
        fun fitCenter(): RequestBuilder = scaleFitCenter()
        /** Fading is on unless fadeOff() is called. */
        fun crossfade(): RequestBuilder = this
    }

    /**
     * Overrides the option methods to return LoadBuilder, so a chain keeps access to the loading
     * methods after any option.
     */
    interface LoadBuilder : RequestBuilder {
        fun centerInsideOn(): LoadBuilder

        fun centerCropOn(): LoadBuilder

        override fun placeholder(resId: Int): LoadBuilder

        override fun placeholderDrawable(drawable: Drawable): LoadBuilder

        override fun buildLabel(width: Int, height: Int): LoadBuilder

        override fun scaleFitCenter(): LoadBuilder
        fun scaleCenterCrop(): LoadBuilder

        /**
         * Implemented as a fit-center bitmap of at most the image's own size; see
         * ImageRequestBuilder.
         */
        fun maxSize(): Observable<Bitmap>

        override fun resizeToOriginal(): LoadBuilder

        fun setMediaView(mediaFrame: FLMediaView)

        fun loadInto(mediaFrame: FLMediaView): Observable<View>

        fun loadImageView(imageView: ImageView)

        fun isSizeCached(width: Int, height: Int): Boolean

        /**
         * Null when the builder has no URL to read.
         */
        fun getBytesAndMime(): Pair<ByteArray?, MediaType?>?

        fun getBitmapSource(): Observable<Result<Pair<ByteArray?, String?>?>>?
        fun getObservable(): Observable<ResponseBody>
        fun getBitmap(width: Int, height: Int): Observable<Bitmap>

        fun isGif(): Boolean

        /** Whether an image or a URL was given to load. */
        fun isLoadable(): Boolean

        override fun circleCrop(): LoadBuilder = resizeToOriginal()
        override fun circle(): LoadBuilder = resizeToOriginal()
        override fun border(width: Int, color: Int): LoadBuilder = buildLabel(width, color)
        override fun fit(): LoadBuilder = scaleFitCenter()
        override fun fitCenter(): LoadBuilder = scaleFitCenter()
        /**
         * The builder is used directly; build does no work and returns the same object.
         */
        fun build(): LoadBuilder = this
        fun into(imageView: ImageView) = loadImageView(imageView)
        fun into(mediaView: FLMediaView) = setMediaView(mediaView)
        fun intoImageView(imageView: ImageView) = loadImageView(imageView)
        fun intoMediaView(mediaView: FLMediaView) = setMediaView(mediaView)
        fun intoObservable(imageView: ImageView): Observable<View>
        fun asBitmap(width: Int, height: Int): Observable<Bitmap> = getBitmap(width, height)
        fun download(): Observable<ResponseBody> = getObservable()
        fun fetchBytes(): Pair<ByteArray?, MediaType?>? = getBytesAndMime()

        /** Loads the image on the io thread so that it is cached, without showing it. */
        fun fetch() {
            // The response body is closed as soon as it arrives and errors go to an empty handler.
            // The Disposable is dropped, so this download cannot be cancelled from here.
            download().subscribeOn(Schedulers.io()).subscribe({ it.close() }, { })
        }
    }

    /**
     * Every option method mutates a field and returns this. The load methods read the fields when
     * they are called, so all options must be set before loadImageView, loadInto, getBitmap or the
     * byte fetches.
     */
    class ImageRequestBuilder(context: Context) : LoadBuilder {
        /**
         * Zero or a negative value means no resource placeholder; code only uses it when it is
         * greater than 0.
         */
        private var placeholderRes = 0
        private var placeholderDrawable: Drawable? = null

        private var fade = true
        private var gifEnabled = false
        /**
         * Null keeps focus-point cropping possible in applySize and defaults to center crop; any
         * explicit value turns focus cropping off.
         */
        private var scaleType: ImageView.ScaleType? = null
        /**
         * When true, every Picasso load adds CircleTransform(width, height) using the two fields
         * below.
         */
        private var sized = false
        private var width = 0
        private var height = -1
        /**
         * When true, both view-load paths skip the GIF path and load a still image through
         * Picasso.
         */
        private var centerInside = false
        /**
         * When true, view loads never check the HTTP cache or defer to the media view's on-demand
         * load.
         */
        private var skipCache = false
        private var highQuality = false
        /**
         * Preferred source; fallbackImageUrl is used when this is null or gives no URL for the
         * size asked.
         */
        private var layout: PageLayout? = null
        private var fallbackImageUrl: String? = null

        /**
         * Set only by loadInto and setMediaView; while null, plain ImageView loads never defer,
         * never use the GIF path and get NORMAL priority.
         */
        var mediaView: FLMediaView? = null
            private set

        /**
         * Returns the stream from loadView without subscribing, so the caller's subscription
         * drives the load.
         */
        override fun loadInto(mediaView: FLMediaView): Observable<View> {
            this.mediaView = mediaView
            val imageView = mediaView.getOrCreateImageView()
            return loadView(imageView)
        }

        /**
         * A null image clears any earlier source, leaving only the fallback URL.
         */
        override fun setImage(image: Image?): LoadBuilder {
            layout = if (image == null) null else ImageSource(image)
            return this
        }

        override fun setValidImage(image: ValidImage?): LoadBuilder {
            layout = if (image == null) null else ValidImageSource(image)
            return this
        }

        /**
         * Sets centerInside, which makes view loads skip the GIF path; fading is already on by
         * default and is untouched here.
         */
        override fun fadeOn(): ImageRequestBuilder {
            setCenterInside(true)
            return this
        }

        /**
         * Sets skipCache, so view loads go straight to Picasso or the GIF path without the cache
         * check.
         */
        override fun centerInsideOn(): ImageRequestBuilder {
            setSkipCache(true)
            return this
        }

        override fun centerCropOn(): ImageRequestBuilder {
            setGifEnabled(true)
            return this
        }

        /**
         * Setting any scale type also disables focus-point cropping in applySize.
         */
        override fun scaleCenterCrop(): ImageRequestBuilder {
            setScaleTypeValue(ImageView.ScaleType.CENTER_CROP)
            return this
        }

        /**
         * Equivalent to buildLabel(0, -1): the request becomes sized with those two values.
         */
        override fun resizeToOriginal(): ImageRequestBuilder {
            return buildLabel(0, -1)
        }

        /**
         * These fields are separate from the width and height handed to getBitmap or taken from a
         * view; they only feed CircleTransform.
         */
        override fun buildLabel(width: Int, height: Int): ImageRequestBuilder {
            sized = true
            this.width = width
            this.height = height
            return this
        }

        /**
         * applySize turns FIT_CENTER into Picasso's centerInside, and the non-null scale type
         * disables focus cropping.
         */
        override fun scaleFitCenter(): ImageRequestBuilder {
            setScaleTypeValue(ImageView.ScaleType.FIT_CENTER)
            return this
        }

        override fun fadeOff(): ImageRequestBuilder {
            setFade(false)
            return this
        }

        /**
         * ARGB_8888 uses 4 bytes per pixel against 2 for the default RGB_565.
         */
        override fun highQualityOn(): ImageRequestBuilder {
            setHighQualityValue(true)
            return this
        }

        override fun placeholder(placeholderResId: Int): ImageRequestBuilder {
            setPlaceholderResValue(placeholderResId)
            return this
        }

        /**
         * A drawable placeholder wins over a resource placeholder and over the layout color.
         */
        override fun placeholderDrawable(placeholderDrawable: Drawable): ImageRequestBuilder {
            setPlaceholderDrawable(placeholderDrawable)
            return this
        }

        /**
         * Used when no image source is set or the source gives no URL for the size asked.
         */
        override fun fallbackUrl(fallbackUrl: String?): LoadBuilder {
            fallbackImageUrl = fallbackUrl
            return this
        }

        override fun isLoadable(): Boolean = layout != null || fallbackImageUrl != null

        /**
         * Leaves FIT_CENTER set on this builder. With Int.MAX_VALUE on both sides, resize plus
         * onlyScaleDown never shrinks, and centerInside keeps the aspect, so a 1200x800 image
         * comes back as 1200x800.
         */
        override fun maxSize(): Observable<Bitmap> {
            return scaleFitCenter().getBitmap(Int.MAX_VALUE, Int.MAX_VALUE)
        }

        /**
         * Sizes are checked before any Observable exists: getBitmap(0, 100) throws
         * IllegalArgumentException at call time. A missing URL is reported to CrashLogger and
         * returned as an error Observable instead. The Picasso work starts on subscription, on the
         * main thread.
         */
        override fun getBitmap(width: Int, height: Int): Observable<Bitmap> {
            if (width <= 0 || height <= 0) {
                if (FlipLog.main.isEnabled) {
                    Log.e(FlipLog.tag, "Width and height are ${width}x${height}")
                }
                throw IllegalArgumentException("Width and height must be > 0")
            }
            val url = getSourceUrl()
            if (url == null) {
                RuntimeException("No valid image to load").let {
                    it.printStackTrace()
                    CrashLogger.logException(it, null)
                    return Observable.error(it)
                }
            }
            return Observable.create<Bitmap> { subscriber ->
                val creator = Picasso.get().load(url).priority(getPriority())
                // With a focus point and no scale type this crops to exactly width x height;
                // otherwise it resizes without enlarging.
                applySize(width, height, creator)
                // Uses the builder's width and height fields from buildLabel, not this method's
                // parameters.
                if (sized) {
                    creator.transform(CircleTransform(this.width, this.height))
                }
                creator.config(if (highQuality) {
                    Bitmap.Config.ARGB_8888
                } else {
                    Bitmap.Config.RGB_565
                })

                // On success it emits one bitmap and completes; on failure it signals an error.
                // Either way it drops its strong reference. Placeholders are ignored because there
                // is no view.
                val target = object : Target {
                    override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
                        subscriber.onNext(bitmap)
                        subscriber.onComplete()
                        targets.remove(this)
                    }

                    override fun onBitmapFailed(e: Exception, errorDrawable: Drawable?) {
                        subscriber.onError(e)
                        targets.remove(this)
                    }

                    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                    }
                }
                // Disposing cancels the Picasso request and drops the target, both on the main
                // thread, where Picasso requires cancelRequest and into to be called.
                subscriber.setCancellable {
                    FlipboardManager.instance.runOnMainFunction {
                        Picasso.get().cancelRequest(target)
                        targets.remove(target)
                    }
                }
                // Picasso keeps only a weak reference to a Target, so the set holds it strongly
                // from before into until a callback or cancellation removes it.
                targets.add(target)
                FlipboardManager.instance.runOnMainFunction { creator.into(target) }

            }.subscribeOn(AndroidSchedulers.mainThread())
        }

        /**
         * Returns null rather than an error Observable when there is no URL; otherwise it fetches
         * the screen-sized URL through the image client.
         */
        override fun getBitmapSource(): Observable<Result<Pair<ByteArray?, String?>?>>? {
            val url = getSourceUrl() ?: run {
                RuntimeException("No valid image to load")
                return null
            }
            return HttpCache.fetchBytesObservable(url, okHttpClient)
        }

        /**
         * Uses the original URL, not a sized one. An animated WebP source is never reported as a
         * GIF; otherwise only a URL whose extension reads exactly gif counts, and a missing URL
         * yields an empty extension, so false.
         */
        override fun isGif(): Boolean {
            val url = getUrl()
            val isAnimatedImageWebP = layout?.isAnimatedWebP() == true
            return !isAnimatedImageWebP && MimeTypeMap.getFileExtensionFromUrl(url) == "gif"
        }

        /**
         * A missing URL becomes an error Observable, so subscribers get onError instead of a throw
         * at call time.
         */
        override fun getObservable(): Observable<ResponseBody> {
            return getSourceUrl()?.let {
                HttpCache.fetch(it, okHttpClient)
            } ?: Observable.error(NullPointerException("url is null"))
        }

        /**
         * Uses the screen-sized URL and returns null when none exists.
         */
        override fun getBytesAndMime(): Pair<ByteArray?, MediaType?>? {
            return getSourceUrl()?.let { url ->
                HttpCache.readFromCache(url, okHttpClient)
            }
        }

        /**
         * Checks the URL chosen for the given size, so one image can be cached at one size and not
         * at another.
         */
        override fun isSizeCached(width: Int, height: Int): Boolean {
            val url = resolveSizedUrl(width, height) ?: return false
            return HttpCache.isCached(url, okHttpClient)
        }

        /**
         * Same as loadInto, but the load is started here and no stream is returned.
         */
        override fun setMediaView(mediaView: FLMediaView) {
            this.mediaView = mediaView
            val imageView = mediaView.getOrCreateImageView()
            loadImageView(imageView)
        }

        /**
         * Branch order matters: the on-demand cache check comes first and needs a media view, then
         * the GIF path, then an immediate load if the view already has a size, else a wait for its
         * first layout with a positive size. Picasso is always handed a view with positive width
         * and height.
         */
        override fun loadImageView(imageView: ImageView) {
            layout?.let { pageLayout ->
                mediaView?.setImageSize(pageLayout.width(), pageLayout.height())
            }
            val sourceUrl = getSourceUrl()
            val media = mediaView
            // Only when on-demand loading applies does an uncached image stay as a placeholder
            // until the media view triggers it.
            if (sourceUrl != null && media != null && !skipCache && FlipboardManager.instance.networkMonitor.shouldLoadOnDemand()) {
                loadFromCacheOrNetwork(sourceUrl, imageView, media).subscribe(ErrorLoggingSubscriber())
            } else if (!centerInside && media != null && isGif()) {
                // A failed GIF falls back to a normal still-image load; if that also fails, the
                // error is only printed.
                buildGifObservable(imageView).bindTo(imageView).onErrorResumeNext { loadPlaceholder(imageView) }
                    .subscribe(ErrorLoggingSubscriber())
            } else if (imageView.width > 0 && imageView.height > 0) {
                loadIntoImageView(imageView)
            } else {
                // For example, a view still 0x0 loads on the first layout change that gives it
                // positive width and height; the wait is tied to the view's lifetime through
                // bindToView.
                imageView.layoutChanges()
                    .filter { e -> imageView.width > 0 && imageView.height > 0 }.firstOrError()
                    .doAfterSuccess { e -> loadIntoImageView(imageView) }
                    .compose(ActivityTransformers.bindToView(imageView))
                    .subscribe({ }, { })
            }
        }

        override fun intoObservable(imageView: ImageView): Observable<View> = loadView(imageView)

        /**
         * Same choice as loadImageView but returns a stream. A blank URL shows the placeholder at
         * once; the cache-check branch does nothing until the result is subscribed.
         */
        private fun loadView(imageView: ImageView): Observable<View> {
            // set mediaView's size as early as we can
            val media = mediaView
            layout?.let { pageLayout ->
                media?.setImageSize(pageLayout.width(), pageLayout.height())
            }
            val sourceUrl = getSourceUrl()

            return when {
                // Covers a null, empty or whitespace-only URL; the view is emitted at once with
                // the placeholder set.
                sourceUrl.isNullOrBlank() -> {
                    // nothing to load, just return the placeholder
                    applyPlaceholder(imageView)
                    Observable.just<View>(imageView)
                }
                media != null && !skipCache && FlipboardManager.instance.networkMonitor.shouldLoadOnDemand() -> {
                    loadFromCacheOrNetwork(sourceUrl, imageView, media)
                }
                else -> {
                    // load directly without checking the cache first
                    loadWithGifFallback(imageView)
                }
            }
        }

        /**
         * The cache lookup runs on an io thread and the result is handled on the main thread. A
         * cached URL loads normally; an uncached one shows the placeholder, hands this builder to
         * the media view for a later on-demand load, and emits the view straight away.
         */
        private fun loadFromCacheOrNetwork(sourceUrl: String, imageView: ImageView, media: FLMediaView): Observable<View> {
            return Observable.just(sourceUrl)
                .subscribeOn(Schedulers.io())
                .map { HttpCache.isCached(it, okHttpClient) }
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap { isCached ->
                    if (isCached) {
                        loadWithGifFallback(imageView)
                    } else {
                        applyPlaceholder(imageView)
                        media.setOnDemandImageUrl(this@ImageRequestBuilder)
                        Observable.just<View>(imageView)
                    }
                }
        }

        /**
         * The same GIF condition as in loadImageView; any request that fails it, and any GIF that
         * fails, goes through loadPlaceholder, which performs the full Picasso load.
         */
        private fun loadWithGifFallback(imageView: ImageView): Observable<View> {
            return if (centerInside || mediaView == null || !isGif()) {
                loadPlaceholder(imageView)
            } else {
                buildGifObservable(imageView)
                    .bindTo(imageView)
                    .onErrorResumeNext {
                        loadPlaceholder(imageView)
                    }
            }
        }

        // Shows the placeholder drawable, resource or first layout color, or clears the view
        private fun applyPlaceholder(imageView: ImageView) {
            val pageLayout = layout
            when {
                placeholderDrawable != null -> imageView.setImageDrawable(placeholderDrawable)
                placeholderRes > 0 -> imageView.setImageResource(placeholderRes)
                pageLayout != null && pageLayout.colors().isNotEmpty() -> {
                    imageView.setImageDrawable(ColorDrawable(pageLayout.colors()[0]))
                }
                else -> imageView.setImageDrawable(null)
            }
        }

        /**
         * Fails at once when there is no source URL. Otherwise it completes any emitter left on
         * the view by an earlier load, waits until the view has a positive size, and runs a
         * Picasso load whose callback completes the new emitter stored on the view.
         */
        private fun loadPlaceholder(imageView: ImageView): Observable<View> {
            return run {
                if (getSourceUrl() != null) {
                    null
                } else {
                    RuntimeException("No valid image to load")
                }
            }?.let {
                return Observable.error(it)
            } ?: run {
                (imageView.getTag(R.id.load_target) as Emitter<*>?)?.onComplete()

                // Captured so doFinally can tell whether the emitter on the view is still this
                // load's own.
                var subscriberReference: ObservableEmitter<View>? = null
                // The immediate value lets an already laid-out view load at once; layout changes
                // cover a view that is still 0x0, and take(1) keeps only the first sized emission.
                Observable.just(imageView)
                    .mergeWith(imageView.layoutChanges().map { imageView })
                    .filter { e -> e.width > 0 && e.height > 0 } // wait until the view has a size
                    .take(1L)
                    .flatMap { e ->
                        Observable.create<View> { subscriber ->
                            // Keep the emitter on the view so a later load can complete it
                            subscriberReference = subscriber
                            // Storing the emitter lets the next load on this view complete it
                            // before starting.
                            imageView.setTag(R.id.load_target, subscriber)
                            loadIntoImageView(e, subscriber)
                        }
                    }
                    .doFinally {
                        // Clear reference on unsubscribe
                        val subscriber = subscriberReference
                        // Load A stores emitter A; load B completes A and stores B; when A
                        // finishes, the tag holds B, so it is left in place.
                        if (subscriber === imageView.getTag(R.id.load_target)) {
                            imageView.setTag(R.id.load_target, null)
                        }
                    }
                    .bindTo(imageView)
            }
        }

        /**
         * The view size picks the URL and the resize, so callers pass only views with positive
         * width and height; a focus crop would throw on zero. Placeholders follow the same
         * precedence as applyPlaceholder but are handed to Picasso. A subscriber, when given, is
         * completed or failed through ImageLoadCallback.
         */
        private fun loadIntoImageView(imageView: ImageView, subscriber: ObservableEmitter<View>? = null) {
            val creator = Picasso.get().load(resolveSizedUrl(imageView.width, imageView.height)).priority(getPriority())
            applySize(imageView.width, imageView.height, creator)
            when {
                placeholderDrawable != null -> creator.placeholder(placeholderDrawable!!)
                placeholderRes > 0 -> creator.placeholder(placeholderRes)
                layout != null && layout!!.colors().isNotEmpty() -> {
                    val color = layout!!.colors()[0]
                    creator.placeholder(ColorDrawable(color))
                }
            }
            // Fading stays on by default and is turned off only by fadeOff.
            if (!this.fade) {
                creator.noFade()
            }

            if (sized) {
                // Applied after the size transformation from applySize, so the circle works on the
                // resized or cropped bitmap.
                creator.transform(CircleTransform(width, height))
            }

            creator.config(if (highQuality) {
                Bitmap.Config.ARGB_8888
            } else {
                Bitmap.Config.RGB_565
            })
            if (subscriber != null) {
                creator.into(imageView, ImageLoadCallback(subscriber, imageView))
            } else {
                creator.into(imageView)
            }
        }

        /**
         * Shows a placeholder, resets progress, then gets a MovieDrawable from the weak cache,
         * from a download already in flight for the same URL, or from a new download decoded on a
         * computation thread. Progress goes only to the listener of the request that started the
         * shared download. Each subscriber sets the drawable on its own view.
         */
        private fun buildGifObservable(imageView: ImageView): Observable<View> {
            // Show the placeholder while the gif loads
            when {
                // Unlike applyPlaceholder there is no layout-color fallback and nothing is cleared
                // when neither placeholder is set.
                placeholderDrawable != null -> imageView.setImageDrawable(placeholderDrawable)
                placeholderRes > 0 -> imageView.setImageResource(placeholderRes)
            }

            mediaView?.setDownloadProgress(0f)
            // Creating the listener tags the view, which stops any earlier listener still
            // reporting to this view.
            val progressListener = mediaView?.let { GifProgressListener(it, imageView) }
            // The original URL is used for GIFs, not the screen-sized one.
            val gifUrl = getUrl()
            if (gifUrl == null) {
                return Observable.error(NullPointerException("gifUrl is null"))
            } else {
                var movieDrawable: MovieDrawable? = null
                // A weak reference can be cleared at any time, so the Movie is read once and only
                // used if it is still there.
                synchronized(movieCache) {
                    val movieRef = movieCache[gifUrl]
                    if (movieRef != null) {
                        val movie = movieRef.get()
                        if (movie != null) {
                            movieDrawable = MovieDrawable(movie)
                        }
                    }
                }
                val obs: Observable<out Drawable>
                if (movieDrawable != null) {
                    if (logger.isEnabled) {
                        Log.d(if (logger === FlipLog.main) FlipLog.tag else "${FlipLog.tag}: ${logger.name}",
                            "Already had drawable for url: $gifUrl")
                    }
                    obs = Observable.just(movieDrawable!!)
                } else {
                    synchronized(movieCache) {
                        // Lookup and insert happen under one lock, so two threads asking for the
                        // same URL get the same shared stream and never start two downloads.
                        obs = observableCache[gifUrl] ?: HttpCache.fetch(gifUrl, okHttpClient)
                                .observeOn(Schedulers.computation())
                                .map { body ->
                                    val movie = Movie.decodeStream(
                                            (object : ForwardingSource(body.source()) {
                                                private var bytesRead = 0L
                                                override fun read(sink: Buffer, byteCount: Long): Long {
                                                    val read = super.read(sink, byteCount)
                                                    // -1 marks the end of the stream and adds nothing;
                                                    // bytesRead is the running total.
                                                    bytesRead += if (read != -1L) read else 0L
                                                    // With a content length of 200000, 50000 bytes read
                                                    // reports 0.25.
                                                    progressListener?.updateProgress(bytesRead.toFloat() / body.contentLength())
                                                    return read
                                                }
                                            }).buffer().inputStream())
                                    FileUtil.closeQuietly(body)
                                    // A null movie or one with no positive duration is treated as
                                    // a failed decode, which lets callers fall back to a still
                                    // image.
                                    if (movie == null || movie.duration() <= 0) {
                                        throw RuntimeException("Invalid movie")
                                    }
                                    synchronized(movieCache) {
                                        if (logger.isEnabled) {
                                            Log.d(if (logger === FlipLog.main) FlipLog.tag else "${FlipLog.tag}: ${logger.name}",
                                                "Saving Movie to weak cache for url: $gifUrl")
                                        }
                                        // Stored before the drawable is emitted, so later requests
                                        // for this URL skip the download while the Movie is still
                                        // reachable.
                                        movieCache[gifUrl] = WeakReference(movie)
                                    }
                                    MovieDrawable(movie)
                                }
                                .doFinally {
                                    // share() stops the upstream when it ends or when its last
                                    // subscriber leaves, and the entry is removed then, so the
                                    // next request starts a new download unless the Movie is still
                                    // in the weak cache.
                                    synchronized(movieCache) {
                                        observableCache.remove(gifUrl)
                                        if (logger.isEnabled) {
                                            Log.d(if (logger === FlipLog.main) FlipLog.tag else "${FlipLog.tag}: ${logger.name}",
                                                "Unsubscribed, removing observable, for url: $gifUrl, ${observableCache.size} left")
                                        }
                                    }
                                }
                                .observeOn(AndroidSchedulers.mainThread())
                                .share()

                        if (logger.isEnabled) {
                            Log.d(if (logger === FlipLog.main) FlipLog.tag else "${FlipLog.tag}: ${logger.name}",
                                "Caching observable for url: $gifUrl, ${observableCache.size} cached")
                        }
                        // The map holds the shared stream from now until its doFinally runs.
                        observableCache[gifUrl] = obs
                    }
                }
                // Runs for each subscriber on the main thread, since the shared stream switches to
                // it before share().
                return obs
                        .doOnNext(Consumer<Drawable> { result ->
                            if (logger.isEnabled) {
                                Log.d(if (logger === FlipLog.main) FlipLog.tag else "${FlipLog.tag}: ${logger.name}",
                                    "Got result for url: $gifUrl")
                            }
                            imageView.setImageDrawable(result)
                            if (result is Animatable) {
                                var startAnimation = true
                                mediaView?.let {
                                    // Animation starts only if the media view is on screen, or if
                                    // there is no media view, and only while the image view is
                                    // visible.
                                    startAnimation = it.isOnScreen()
                                    // A DetailView ancestor is refreshed and progress set to full
                                    // once the drawable is in place.
                                    ViewUtils.findParent(it, DetailView::class.java)?.refresh()
                                    it.setDownloadProgress(1f)
                                }
                                if (startAnimation && ViewUtils.isVisible(imageView)) {
                                    result.start()
                                }
                            }
                        }).map<View> {
                            imageView
                        }
            }
        }

        /**
         * A focus point with no explicit scale type gives an exact crop around that point and
         * needs positive sizes. Otherwise the image is resized only downwards, for example
         * resize(300, 200).onlyScaleDown().centerCrop() for a null scale type; FIT_CENTER uses
         * centerInside and other scale types add neither.
         */
        private fun applySize(width: Int, height: Int, creator: RequestCreator) {
            val focus = layout?.focusPoint()
            if (focus != null && this.scaleType == null) {
                // Crop around the layout's focus point
                require(width > 0 && height > 0) { "Invalid width or height $width x $height" }
                creator.transform(FocusCropTransformation(width, height, focus))
            } else {
                creator.resize(width, height).onlyScaleDown()

                // set scale type, default is CENTER_CROP
                when (scaleType) {
                    null, ImageView.ScaleType.CENTER_CROP -> creator.centerCrop()
                    ImageView.ScaleType.FIT_CENTER -> creator.centerInside()
                    else -> {
                    }
                }
            }
        }

        fun setCenterInside(centerInside: Boolean) {
            this.centerInside = centerInside
        }

        fun setSkipCache(skipCache: Boolean) {
            this.skipCache = skipCache
        }

        fun setHighQualityValue(highQuality: Boolean) {
            this.highQuality = highQuality
        }

        fun setScaleTypeValue(scaleType: ImageView.ScaleType?) {
            this.scaleType = scaleType
        }

        fun setPlaceholderResValue(placeholderRes: Int) {
            this.placeholderRes = placeholderRes
        }

        fun setPlaceholderDrawable(placeholderDrawable: Drawable?) {
            this.placeholderDrawable = placeholderDrawable
        }

        fun setFade(fade: Boolean) {
            this.fade = fade
        }

        /**
         * The original URL, used to detect and decode GIFs.
         */
        private fun getUrl(): String? {
            return layout?.originalUrl() ?: fallbackImageUrl
        }

        /**
         * The URL for the screen size; used for cache checks, byte fetches, getBitmap and the
         * on-demand decision.
         */
        private fun getSourceUrl(): String? {
            return layout?.urlForSize(ViewUtils.screenWidth(), ViewUtils.screenHeight()) ?: fallbackImageUrl
        }

        /**
         * The URL for a view's own size, used when Picasso loads into that view and by
         * isSizeCached.
         */
        private fun resolveSizedUrl(width: Int, height: Int): String? {
            return layout?.urlForSize(width, height) ?: fallbackImageUrl
        }

        /**
         * Reads the media view's screen state at call time, so a request made while off screen
         * stays LOW.
         */
        private fun getPriority(): Picasso.Priority {
            val imageFrame = mediaView
            return when {
                imageFrame == null -> Picasso.Priority.NORMAL
                imageFrame.isOnScreen() -> Picasso.Priority.HIGH
                else -> Picasso.Priority.LOW
            }
        }

        fun setGifEnabled(gifEnabled: Boolean) {
            this.gifEnabled = gifEnabled
        }
    }

    /**
     * Passes each request on with its URL set again from the request's own URL string; headers,
     * method and body are not changed.
     */
    class RequestUrlInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val original = chain.request()
            val originalUrl = original.url.toString()
            return chain.proceed(original.newBuilder().url(originalUrl).build())
        }
    }

    /**
     * Reports GIF download progress to a media view. The view tag marks which listener owns the
     * view; once another listener takes the tag, this one drops both references and stays silent.
     */
    class GifProgressListener(private var mediaFrame: FLMediaView?, private var imageView: ImageView?) : Runnable {
        private var progress = 0f

        init {
            imageView?.setTag(R.id.load_listener, this)
        }

        fun updateProgress(progressUpdate: Float) {
            if (mediaFrame != null) {
                // Compared by identity, so only the listener that set the tag keeps reporting.
                if (imageView?.getTag(R.id.load_listener) === this) {
                    progress = progressUpdate
                    // Each update posts this runnable to the main thread, and run shows the latest
                    // stored value, so several posts may show the same number.
                    FlipboardManager.instance.runOnMain(this)
                } else {
                    // View was recycled, stop updating
                    mediaFrame = null
                    imageView = null
                }
            }
        }

        override fun run() {
            mediaFrame?.setDownloadProgress(progress)
        }
    }

    /**
     * Only errors are handled, by printing the stack trace; other events use the adapter's
     * behavior.
     */
    class ErrorLoggingSubscriber : ObserverAdapter<View>() {
        override fun onError(e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Turns Picasso's callback into stream events: success emits the view and completes, failure
     * ends the stream with the error.
     */
    internal class ImageLoadCallback(
        private val emitter: ObservableEmitter<View>,
        private val imageView: ImageView
    ) : Callback {

        override fun onError(e: Exception) {
            emitter.onError(e)
        }

        override fun onSuccess() {
            emitter.onNext(imageView)
            emitter.onComplete()
        }
    }

}
