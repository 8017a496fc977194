/*
 * Runs a photo translation screen. The user takes a picture through CameraControl, or gets one
 * from the gallery or a share intent, and crops it in CropImageView. The cropped region then goes
 * through ImageTranslator, and its Flowable result is composed back onto the original bitmap and
 * shown. currentStatus is the shared state machine that onClick, the back-key broadcast and the
 * success consumer branch on, and the enter*State methods switch the views to match each state.
 * Source and target tags live in two LiveData objects and are persisted in MMKV; changing them
 * while a result is shown translates the already recognized text again.
 */
package com.cylerex.camera.translate.photo

import analytics.EventTracker
import app.camera.api.LanguageItem
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.Checkable
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.Keep
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.core.os.LocaleListCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.ml.common.FirebaseMLException
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import com.google.firebase.ml.vision.common.FirebaseVisionImageMetadata
import com.photo.translation.R
import com.cylerex.base.view.WheelView
import com.cylerex.camera.cameraview.CameraView
import com.cylerex.camera.edmodo.cropper.CropImageView
import com.cylerex.camera.translate.photo.CameraControl.CameraSourceCallback
import com.cylerex.camera.translate.view.CaptureButton
import com.cylerex.translation.activity.CameraActivity
import com.tencent.mmkv.MMKV
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent
import cropedge.CropEdge
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import melbevia.ImageTranslator

/**
 * The host must be CameraActivity, which onAttach checks. The fragment itself is the click
 * listener for its controls and the CameraControl callback.
 */
@Keep
class CameraFragment : Fragment(), View.OnClickListener, CameraSourceCallback {

    /**
     * STATE_* values are the possible values of currentStatus, and the REQUEST_CODE_* values are
     * matched in onActivityResult.
     */
    companion object {
        const val STATE_CAMERA = 100
        const val STATE_CROP_FROM_CAMERA = 200
        const val STATE_SELECT_IMAGE = 300
        /**
         * The result states keep the camera or gallery origin so analytics and the back key can
         * tell them apart. enterResultState maps CROP_FROM_GALLERY to 401 and CROP_FROM_CAMERA to
         * 400.
         */
        const val STATE_RESULT_FROM_CAMERA = 400
        const val STATE_RESULT_FROM_GALLERY = 401
        const val STATE_CROP_FROM_GALLERY = 500

        const val REQUEST_CODE_SELECT_IMAGE = 1000
        const val REQUEST_CODE_SELECT_SOURCE_LANGUAGE = 1100
        const val REQUEST_CODE_SELECT_TARGET_LANGUAGE = 1200

        /**
         * The source key is written as the literal "key_source_lang" while the target key uses
         * this constant. Both must stay in step across readLanguage, languagePicker,
         * exchangeLanguage and onActivityResult.
         */
        private const val PREFER_KEY_TARGET_LANG = "key_target_lang"
    }

    private lateinit var mControlView: CaptureButton
    /**
     * This is nullable, so each use goes through ?.; its drawable is read back as the original
     * bitmap for compositing.
     */
    private var mCropImageView: CropImageView? = null
    private lateinit var mSelectImage: ImageView
    private lateinit var mExchange: ImageView
    private lateinit var mLanguageSelector: View
    /**
     * This is hidden in the doFinally of the re-translation pipeline, while showProgressBar and
     * hideProgressBar look the same id up again on each call.
     */
    internal lateinit var mProgress: View
    private lateinit var mFailedToast: View
    private lateinit var mFailedToastText: TextView


    /**
     * Starts in camera state. It is written by enterCameraState, enterResultState, onImageSaved,
     * setImageFromUri and onActivityResult, and read by the consumers and showTranslateError to
     * choose analytics events.
     */
    internal var currentStatus = STATE_CAMERA

    /**
     * Holds the running translation subscription. It is disposed when returning to camera and in
     * onDestroyView, so a late result cannot repaint a reset screen.
     */
    private var translateDisposable: Disposable? = null

    /**
     * Both tags start as "en" until readLanguage loads the stored choice. The observers in
     * initView mirror them into the language labels.
     */
    private val sourceLiveData = MutableLiveData<String>("en")

    private val targetLiveData = MutableLiveData<String>("en")


    /**
     * Holds the last translator built by translateImage. The picker reuses its recognized text and
     * source bitmap to translate again without running recognition anew.
     */
    private var imgTranslate: ImageTranslator? = null

    /**
     * Comma-joined language codes, built once. languagePicker splits this string again and pairs
     * each entry by index with the LocaleListCompat parsed from the same string, so the order of
     * the two must match.
     */
    private val sourceSupportLanguages by lazy {
        SUPPORT_LANGUAGES_OCR.joinToString(",") { it.language }
    }

    private val targetSupportLanguages by lazy {
        SUPPORT_LANGUAGES_TRANSLATION.joinToString(",") { it.language }
    }
    /**
     * Created and registered in onViewCreated, and unregistered in onDestroyView.
     */
    private lateinit var cameraBroadcastReceiver: CameraBroadcastReceiver


    /**
     * Throws when the host context is not CameraActivity, so the fragment can only be attached
     * there.
     */
    private fun checkSourceLegal(context: Context) {
        if (context !is CameraActivity) {
            throw IllegalStateException(
                "must call TranslationController.startCameraCollection to" +
                        " start CameraFragment"
            )
        }
    }

    /**
     * Only ACTION_SEND with an EXTRA_STREAM Uri is handled, and that image opens straight into the
     * gallery crop flow. Other actions leave the camera state as it is.
     */
    private fun handleIntent() {
        val intent = requireActivity().intent
        when (intent?.action) {
            Intent.ACTION_SEND -> {
                intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)?.let {
                    setImageFromUri(it)
                }
            }
        }
    }

    /**
     * Called once Glide has loaded the picture. It shows the crop view, hides the torch and
     * gallery buttons and turns the torch off.
     */
    private fun enterCropState() {
        mControlView.state = mControlView.cropState
        mCropImageView?.apply {
            if (visibility != View.VISIBLE) visibility = View.VISIBLE
        }
        flashLight?.visibility = View.INVISIBLE
        mSelectImage.visibility = View.INVISIBLE
        mCameraSource.setTorch(false, false)
    }

    /**
     * Only re-enables the language labels and hides progress, because setImageFromUri has already
     * set currentStatus.
     */
    private fun enterSelectImageState() {
        hideProgressBar()
        tvSourceLanguage?.isClickable = true
        tvTargetLanguage?.isClickable = true
    }

    /**
     * Resets the screen to live preview. In screenshot mode it finishes the activity instead, and
     * nothing else runs.
     */
    private fun enterCameraState() {
        if (screenShotMode) {
            activity?.finish()
            return
        }
        // Cancels a translation still running, so its consumers never deliver a result into the
        // camera state.
        translateDisposable?.let {
            if (!it.isDisposed) {
                it.dispose()
                translateDisposable = null
            }
        }
        currentStatus = STATE_CAMERA
        mControlView.visibility = View.VISIBLE
        mControlView.state = mControlView.cameraState
        mControlView.animation?.cancel()
        mControlView.isClickable = true

        // The crop view is hidden 500 ms later on the main thread, not at once. lifecycleScope
        // cancels the delay if the fragment is destroyed first.
        if (mCropImageView?.visibility != View.GONE) {
            lifecycleScope.launch(Dispatchers.Main) {
                delay(500)
                mCropImageView?.visibility = View.GONE
            }
        }
        mCropImageView?.isEnabled = true
        mCropImageView?.state = CropImageView.State.NORMAL
        flashLight?.visibility = View.VISIBLE
        mSelectImage.visibility = View.VISIBLE
        hideProgressBar()
        tvSourceLanguage?.isClickable = true
        tvTargetLanguage?.isClickable = true
        tvSourceLanguage?.setTextColor(ContextCompat.getColor(requireContext(), R.color.camera_tool_bg))
        tvTargetLanguage?.setTextColor(ContextCompat.getColor(requireContext(), R.color.camera_tool_bg))
        mExchange.alpha = 1f
        mLanguageSelector.visibility = View.VISIBLE
        // Reapplies the torch from the checkbox, since enterCropState and onPause turn it off.
        if (flashLight?.isChecked == true) {
            mCameraSource.setTorch(true, false)
        } else {
            mCameraSource.setTorch(false, false)
        }
    }

    /**
     * Locks the screen while translation runs: the labels, the selector and the control button
     * stop taking clicks, and the crop view stops editing. If context is null at either color
     * line, the method returns there and the lines after it are skipped.
     */
    internal fun enterTranslateState() {
        tvSourceLanguage?.isClickable = false
        tvTargetLanguage?.isClickable = false
        mControlView.state = mControlView.cameraState
        mControlView.startAnimation(mControlView.pressAnimation)
        mControlView.isClickable = false
        // An alpha of 102 out of 255 dims the selector background to 40 percent opacity;
        // enterResultState sets it back to 255.
        mLanguageSelector.background?.alpha = 102
        mLanguageSelector.isClickable = false
        tvSourceLanguage?.setTextColor(ContextCompat.getColor(context ?: return, R.color.camera_tool_bg2))
        tvTargetLanguage?.setTextColor(ContextCompat.getColor(context ?: return, R.color.camera_tool_bg2))
        mExchange.alpha = 0.5f
        mCropImageView?.isEnabled = false
    }

    /**
     * Shows the translated result, unlocks the controls and puts the crop view into RESULT mode.
     * The same early return on a null context as in enterTranslateState applies here.
     */
    private fun enterResultState() {
        tvSourceLanguage?.isClickable = true
        tvTargetLanguage?.isClickable = true
        mControlView.animation?.cancel()
        mControlView.state = mControlView.resultState
        mControlView.isClickable = true
        mControlView.visibility = View.VISIBLE
        currentStatus = if (currentStatus == STATE_CROP_FROM_GALLERY) {
            STATE_RESULT_FROM_GALLERY
        } else {
            STATE_RESULT_FROM_CAMERA
        }

        mLanguageSelector.background?.alpha = 255
        mLanguageSelector.isClickable = true
        tvSourceLanguage?.setTextColor(ContextCompat.getColor(context ?: return, R.color.camera_tool_bg))
        tvTargetLanguage?.setTextColor(ContextCompat.getColor(context ?: return, R.color.camera_tool_bg))
        mExchange.alpha = 1f


        mCropImageView?.isEnabled = false
        mCropImageView?.state = CropImageView.State.RESULT
        // This uses integer division. Orientation 0 gives 0 and keeps the selector visible, while
        // 90, 180 or 270 give 1 to 3 and hide it.
        mMetadata?.let {
            if (it.orientation / 90 != 0) {
                mLanguageSelector.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Binds the views and sets this fragment as their click listener; it must run before
     * enterCameraState, which uses the lateinit views. The observers are tied to
     * viewLifecycleOwner, so they stop when the view does.
     */
    private fun initView(view: View) {
        mFailedToast = view.findViewById(R.id.fail_toast)
        mFailedToastText = view.findViewById(R.id.fail_toast_text)
        mProgress = view.findViewById(R.id.progress)
        mLanguageSelector = view.findViewById(R.id.language_selector)
        mExchange = view.findViewById(R.id.iv_exchange)
        mControlView = view.findViewById<CaptureButton>(R.id.btn_control).apply {
            setOnClickListener(this@CameraFragment)
        }
        mCropImageView = view.findViewById(R.id.iv_preview)
        mSelectImage = view.findViewById<ImageView>(R.id.iv_select_image).apply {
            setOnClickListener(this@CameraFragment)
        }
        mExchange.setOnClickListener(this@CameraFragment)

        view.findViewById<View>(R.id.language_selector).setOnClickListener(this)
        view.findViewById<View>(R.id.iv_finish).setOnClickListener(this)
        flashLight = view.findViewById<CheckBox>(R.id.torch_selector)?.apply {
            setOnClickListener(this@CameraFragment)
        }
        tvSourceLanguage = view.findViewById<TextView>(R.id.tv_source_language)?.apply {
            setOnClickListener(this@CameraFragment)
        }
        tvTargetLanguage = view.findViewById<TextView>(R.id.tv_target_language)?.apply {
            setOnClickListener(this@CameraFragment)
        }

        // A label shows the tag's display name in the device locale; for example, "fr" reads as
        // French on an English device.
        sourceLiveData.observe(viewLifecycleOwner) {
            tvSourceLanguage?.text = Locale.forLanguageTag(it).displayLanguage
        }
        // A new target also recomputes whether the swap button is enabled.
        targetLiveData.observe(viewLifecycleOwner) {
            tvTargetLanguage?.text = Locale.forLanguageTag(it).displayLanguage
            exchangeState()
        }
    }


    /**
     * Picks a fallback tag: the device locale's tag if it is in the supported source list,
     * otherwise "en". A stored source choice overrides it, and the target falls back to the
     * English language code when nothing is stored.
     */
    private fun readLanguage(view: View) {

        val localTag = if (supportSourceLanguages().indexOf(Locale.getDefault()) == -1) {
            "en"
        } else {
            Locale.getDefault().toLanguageTag()
        }

        val mmkv = MMKV.defaultMMKV()
        val keySource = mmkv.decodeString("key_source_lang", localTag) ?: "en"
        val keyTarget = mmkv.decodeString(PREFER_KEY_TARGET_LANG, Locale.ENGLISH.language)
            ?: localTag
        sourceLiveData.value = keySource
        targetLiveData.value = keyTarget
    }

    /**
     * Builds a bottom sheet with two wheels and preselects the current tags. The choice is applied
     * only by the submit button; scrolling just updates the local sourceLocale and targetLocale.
     */
    @SuppressLint("InflateParams")
    private fun languagePicker(context: Context, anchorView: View) {
        val bottomSheetDialog = BottomSheetDialog(context)

        val dialogView = LayoutInflater.from(context).inflate(R.layout.layout_language_picker, null)
        bottomSheetDialog.setContentView(dialogView)
        // Clears the sheet's default background so the background of the inflated layout shows.
        bottomSheetDialog
            .window?.findViewById<View>(R.id.design_bottom_sheet)
            ?.setBackgroundResource(android.R.color.transparent)
        val languagePickerSource = dialogView.findViewById<WheelView<LanguageItem>>(R.id.np_source_picker)
        val languagePickerTarget = dialogView.findViewById<WheelView<LanguageItem>>(R.id.np_target_picker)

        val supportLanguages = supportSourceLanguages()

        // The tags come from splitting the joined string, while the labels come from the
        // LocaleListCompat of the same string, so index i names the same language in both.
        // dropLastWhile removes a trailing empty entry.
        val sourceLang = sourceSupportLanguages.split(",".toRegex()).dropLastWhile { it.isEmpty() }
            .toTypedArray()
        val sources =
            Array(supportLanguages.size()) { index ->
                val locale = supportLanguages[index]
                LanguageItem(
                    sourceLang[index],
                    locale.displayLanguage
                )
            }
        val sourceTag = sourceLiveData.value
        // An unknown or null tag selects the first entry instead of -1.
        var sourcePos = sourceLang.indexOf(sourceTag)
        if (sourcePos < 0) {
            sourcePos = 0
        }
        languagePickerSource.data = sources.toList()
        languagePickerSource.selectedItemPosition = sourcePos

        val targetLang = targetSupportLanguages.split(",".toRegex()).dropLastWhile { it.isEmpty() }
            .toTypedArray()
        val targetLocales = supportTargetLanguages()
        val targets = Array(targetLocales.size()) { index ->
            val local = targetLocales[index]
            LanguageItem(targetLang[index], local.displayLanguage)

        }
        val targetTag = targetLiveData.value
        // indexOfLast takes the last matching position if a tag is listed twice. If the tag is not
        // found, this also falls back to 0.
        var targetPos = targetLang.indexOfLast { it == targetTag }
        if (targetPos < 0) {
            targetPos = 0
        }
        languagePickerTarget.data = targets.toList()
        languagePickerTarget.selectedItemPosition = targetPos

        // Starts from the preselected items, so submitting without scrolling keeps the current
        // pair.
        var sourceLocale = languagePickerSource.data[languagePickerSource.selectedItemPosition]
        languagePickerSource.setOnItemSelectedListener { wheelView, item, position ->
            sourceLocale = wheelView.data[position]
        }
        var targetLocale = languagePickerTarget.data[languagePickerTarget.selectedItemPosition]
        languagePickerTarget.setOnItemSelectedListener { wheelView, item, position ->
            targetLocale = wheelView.data[position]
        }
        // Submit persists both tags and pushes them to LiveData, which updates the labels and the
        // swap button. It then closes the sheet before any re-translation starts.
        dialogView.findViewById<View>(R.id.submit_language).setOnClickListener {
            MMKV.defaultMMKV().encode("key_source_lang", sourceLocale.languageTag)
            MMKV.defaultMMKV().encode(PREFER_KEY_TARGET_LANG, targetLocale.languageTag)
            sourceLiveData.value = sourceLocale.languageTag
            targetLiveData.value = targetLocale.languageTag

            if (bottomSheetDialog.isShowing) bottomSheetDialog.dismiss()
            val success = SuccessConsumer(this@CameraFragment)
            val failure = ErrorConsumer(this@CameraFragment)
            // Re-translation runs only while a result is shown. In camera or crop states the new
            // pair is only stored for the next croppedImage call.
            when (currentStatus) {
                STATE_RESULT_FROM_GALLERY, STATE_RESULT_FROM_CAMERA -> run {
                    val originBitmap = mCropImageView?.drawable?.toBitmap()
                    val translator = imgTranslate
                    val source = sourceLiveData.value
                    // If any piece is missing (no image in the crop view, no translator yet, or no
                    // tag), re-translation is skipped without a message.
                    if (originBitmap == null || translator == null || source == null) {
                        return@run
                    }
                    val target = targetLiveData.value ?: return@run
                    // Reuses the text recognized last time. If the translator has no such text or
                    // no source bitmap, nothing is translated.
                    val visionText = translator.visionText

                    if (visionText != null) {
                        translator.sourceLanguage = source
                        translator.targetLanguage = target
                        val src = translator.sourceBitmap
                        if (src != null) {
                            val translation = translator.createTranslationFlowable(visionText, src)
                            // Built like the pipeline in croppedImage, but it composes with
                            // BitmapOverlayComposer on the current image and runs
                            // ProgressStateHandler on subscribe. Its doFinally restores the result
                            // state and hides mProgress after success, error or disposal.
                            translateDisposable = translation
                                .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
                                .map(BitmapOverlayComposer(originBitmap))
                                .subscribeOn(Schedulers.single())
                                .observeOn(AndroidSchedulers.mainThread())
                                .doOnSubscribe(ProgressStateHandler(this@CameraFragment))
                                .doFinally {
                                    enterResultState()
                                    mProgress.visibility = View.GONE
                                }
                                .subscribe(success, failure)
                        }
                    }
                }
            }
            // Tracks the chosen pair as "source&target", for example "en&fr".
            val sourceValue = sourceLiveData.value ?: return@setOnClickListener
            val targetValue = targetLiveData.value ?: return@setOnClickListener
            EventTracker.track(
                context,
                "PT_lan_click_success",
                "source_target_language",
                "$sourceValue&$targetValue"
            )
        }

        // The selector is hidden while the sheet is up and shown again on dismiss, however the
        // sheet closes.
        bottomSheetDialog.setOnShowListener {
            mLanguageSelector.visibility = View.INVISIBLE
        }
        bottomSheetDialog.setOnDismissListener {
            mLanguageSelector.visibility = View.VISIBLE
        }
        languagePickerTarget.setVibratorEnable(true)
        languagePickerSource.setVibratorEnable(true)
        bottomSheetDialog.show()
    }

    /**
     * Parsed again on each call from the joined string, which is built lazily.
     */
    private fun supportSourceLanguages(): LocaleListCompat {
        return LocaleListCompat.forLanguageTags(sourceSupportLanguages)
    }


    private fun supportTargetLanguages(): LocaleListCompat {
        return LocaleListCompat.forLanguageTags(targetSupportLanguages)
    }

    /**
     * Swaps the two tags in both storage and LiveData. The target observer then runs exchangeState
     * again for the new target.
     */
    private fun exchangeLanguage(context: Context) {
        val targetTag = targetLiveData.value ?: return
        val sourceTag = sourceLiveData.value ?: return
        MMKV.defaultMMKV().encode("key_source_lang", targetTag)
        MMKV.defaultMMKV().encode(PREFER_KEY_TARGET_LANG, sourceTag)
        sourceLiveData.value = targetTag
        targetLiveData.value = sourceTag
    }


    /**
     * Created in onViewCreated before initPreviewView; the torch and capture calls assume it is
     * already initialized.
     */
    private lateinit var mCameraSource: CameraControl

    /**
     * Time of the last accepted or rejected click, used by the 500 ms debounce in onClick.
     */
    private var singleClickTime: Long = 0

    private var tvSourceLanguage: TextView? = null
    private var tvTargetLanguage: TextView? = null

    /**
     * The checked state of this box is what enterCameraState reapplies to the torch, and
     * onStatusChange updates it from the controller.
     */
    private var flashLight: CheckBox? = null


    /**
     * Passes the preview view, with this fragment as callback, to the camera controller.
     */
    private fun initPreviewView(view: View) {
        val preview = view.findViewById<CameraView>(R.id.preview_container)
        mCameraSource.configure(requireContext(), preview, this)
    }

    /**
     * Capture is asynchronous: the result arrives in onPicturetaked or onPicturetakeFail.
     */
    private fun takePicture(context: Context) {
        mCameraSource.takePicture()
    }

    /**
     * Metadata of the last camera capture. It is passed to ImageTranslator and checked in
     * enterResultState.
     */
    private var mMetadata: PictureMetadata? = null

    /**
     * Moves to the camera crop state and starts loading the captured bytes into the crop view.
     */
    private fun onImageSaved(data: ByteArray, metadata: PictureMetadata) {

        currentStatus = STATE_CROP_FROM_CAMERA
        cropImageMatchParent()
        showCropImageView(data, null, metadata)
        mMetadata = metadata
    }


    private fun cropImageMatchParent() {
    }

    private fun cropImageWrapContent() {
    }

    /**
     * Camera bytes, given together with metadata, load as a Bitmap; otherwise the Uri loads as a
     * Drawable. In both branches a failed load returns to camera state with a snackbar, and a
     * finished load enters crop state; returning false leaves Glide's own handling of the target
     * in place.
     */
    private fun showCropImageView(
        data: ByteArray? = null,
        uri: Uri? = null,
        metadata: PictureMetadata? = null
    ) {
        val cropImageView = mCropImageView ?: return
        cropImageView.visibility = View.VISIBLE
        if (data != null && metadata != null) {
            Glide.with(this)
                .asBitmap()
                .load(data)
                .addListener(object : RequestListener<Bitmap> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Bitmap>?,
                        isFirstResource: Boolean
                    ): Boolean {
                        enterCameraState()
                        Snackbar.make(cropImageView, R.string.load_picture_fail, Snackbar.LENGTH_SHORT)
                            .show()
                        return false
                    }

                    override fun onResourceReady(
                        resource: Bitmap?,
                        model: Any?,
                        target: Target<Bitmap>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        enterCropState()
                        return false
                    }

                })
                .into(cropImageView)

        } else {
            Glide.with(this)
                .load(uri)
                .addListener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>?,
                        isFirstResource: Boolean
                    ): Boolean {
                        enterCameraState()
                        Snackbar.make(cropImageView, R.string.load_picture_fail, Snackbar.LENGTH_SHORT)
                            .show()
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable?,
                        model: Any?,
                        target: Target<Drawable>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        enterCropState()
                        return false
                    }
                })
                .into(cropImageView)
        }
    }


    /**
     * Shows a non-cancelable alert whose only button finishes the activity; the exception text is
     * not shown.
     */
    private fun showErrorAlert(context: Context, exc: Exception) {
        val builder = AlertDialog.Builder(context)
            .setTitle(android.R.string.dialog_alert_title)
            .setMessage(R.string.camera_unavailable)
            .setPositiveButton(android.R.string.ok) { _, _ -> activity?.finish() }
            .setCancelable(false)
        builder.create().show()
    }


    /**
     * Checks the crop size, reads both bitmaps, locks the UI and starts translating the cropped
     * part.
     */
    private fun croppedImage(context: Context) {
        val edgeRect = RectF(
            CropEdge.LEFT.position, CropEdge.TOP.position,
            CropEdge.RIGHT.position, CropEdge.BOTTOM.position
        )
        // A crop area below 16384 square units is refused with a hint. For example, 100 by 100
        // gives 10000 and is refused, while 128 by 128 gives exactly 16384 and passes.
        if (edgeRect.width() * edgeRect.height() < 16384) {
            Snackbar.make(
                mCropImageView ?: return,
                R.string.crop_tips,
                Snackbar.LENGTH_SHORT
            ).show()
            return
        }

        var croppedBitmap: Bitmap? = null
        var originBitmap: Bitmap? = null
        // An Exception is only logged and leaves the bitmaps null, which the next check turns into
        // a failure. Any other Throwable, such as an Error, fails at once.
        try {
            croppedBitmap = mCropImageView?.croppedImage
            originBitmap = mCropImageView?.drawable?.toBitmap()
        } catch (e: Exception) {
            e.printStackTrace()
        } catch (e: Throwable) {
            recognitionFailure()
            return
        }

        if (croppedBitmap == null || originBitmap == null) {
            recognitionFailure()
            return
        }
        showProgressBar()
        enterTranslateState()

        // Falls back to "en" for either tag when its LiveData holds no value.
        val sourceLanguage = sourceLiveData.value ?: "en"

        val targetLanguage = targetLiveData.value ?: "en"
        val translation = translateImage(
            context,
            croppedBitmap,
            sourceLanguage,
            targetLanguage,
        )
        val success = SuccessConsumer(this)
        val failure = ErrorConsumer(this)
        // The work runs on Schedulers.single and is delivered on the main thread, and
        // bindUntilEvent ends the stream at ON_DESTROY. MaskedBitmapComposer gets the original
        // bitmap, so the translated crop is composed onto the full image.
        translateDisposable = translation
            .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
            .map(MaskedBitmapComposer(originBitmap, this))
            .subscribeOn(Schedulers.single())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(success, failure)
    }

    /**
     * Creates and remembers a new ImageTranslator and rotates its source bitmap by the stored
     * orientation. It returns the Flowable that detectAndTranslate makes from that image.
     */
    private fun translateImage(
        context: Context,
        croppedBitmap: Bitmap,
        sourceLanguage: String,
        targetLanguage: String
    ): Flowable<Bitmap> {
        Log.d("debuglog", "source:$sourceLanguage $targetLanguage")
        val translator = ImageTranslator(
            requireContext(),
            croppedBitmap, sourceLanguage, targetLanguage, mMetadata
        ).also {
            imgTranslate = it
        }

        // The rotation index is the orientation divided by 90; for example, 270 gives 3, which is
        // ROTATION_270. With no stored rotation the index is 0.
        val metadata = FirebaseVisionImageMetadata.Builder().setFormat(FirebaseVisionImageMetadata.IMAGE_FORMAT_NV21)
            .setWidth(translator.sourceBitmap.width)
            .setHeight(translator.sourceBitmap.height)
            .setRotation((translator.rotation?.orientation?.div(90)) ?: 0).build()

        var bitmap: Bitmap = translator.sourceBitmap

        var degree = 0
        // Maps the index back to degrees for the Matrix. ROTATION_0 leaves the matrix as identity.
        when (metadata.rotation) {
            FirebaseVisionImageMetadata.ROTATION_0 -> Unit
            FirebaseVisionImageMetadata.ROTATION_90 -> degree = 90
            FirebaseVisionImageMetadata.ROTATION_180 -> degree = 180
            FirebaseVisionImageMetadata.ROTATION_270 -> degree = 270
        }

        val mtx = Matrix()
        mtx.postRotate(degree.toFloat())
        // createBitmap with a rotation matrix swaps width and height for 90 and 270 degrees, and
        // filter true smooths the resampled pixels.
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, mtx, true)

        val image = FirebaseVisionImage.fromBitmap(bitmap)


        return translator.detectAndTranslate(image)
    }

    /**
     * Hides progress and shows the error message for the throwable. A null throwable maps to the
     * generic message.
     */
    private fun recognitionFailure(throwable: Throwable? = null) {
        hideProgressBar()
        showTranslateError(throwable)
    }

    /**
     * Replaces the crop view image with the composed result unless the fragment is detached.
     */
    private fun recognitionSuccess(newBitmap: Bitmap?) {
        if (isDetached) return
        mCropImageView?.setImageBitmap(newBitmap)
        hideProgressBar()
    }

    /**
     * Looks the view up on each call and changes its visibility only when needed. Without a view
     * it does nothing.
     */
    private fun showProgressBar() {
        view?.findViewById<LottieAnimationView>(R.id.progress)?.apply {
            if (visibility != View.VISIBLE) visibility = View.VISIBLE
        }
    }

    private fun hideProgressBar() {
        view?.findViewById<LottieAnimationView>(R.id.progress)?.apply {
            if (visibility != View.GONE) visibility = View.GONE
        }
    }

    /**
     * FirebaseMLException, IOException and any other throwable map to three messages, shown in a
     * banner that hides itself after 2 seconds.
     */
    private fun showTranslateError(throwable: Throwable? = null) {
        val view = view ?: return
        val isMLException = throwable is FirebaseMLException
        val messageRes = when {
            isMLException -> {
                R.string.waiting_recognition_model_download
            }
            throwable is IOException -> {
                R.string.network_unavailable
            }
            else -> {
                R.string.no_content_identified
            }
        }
        mFailedToast.visibility = View.VISIBLE
        mFailedToastText.setText(messageRes)
        mFailedToast.postDelayed({ mFailedToast.visibility = View.GONE }, 2_000)
        val context = view.context
        // Failure events are sent only from the crop states. ErrorConsumer calls this before
        // enterResultState, so a first translation is still in a crop state here, while a
        // re-translation from a result state sends no event.
        when (currentStatus) {
            STATE_CROP_FROM_CAMERA -> {
                when {
                    isMLException -> {
                        EventTracker.track(
                            context,
                            "PT__camera_click_fail",
                            "errorcode",
                            "timeout"
                        )
                    }
                    throwable is IOException -> {
                        EventTracker.track(
                            context,
                            "PT__camera_click_fail",
                            "errorcode",
                            "network_problem"
                        )
                    }
                    else -> {
                        EventTracker.track(
                            context,
                            "PT__camera_click_fail",
                            "errorcode",
                            "translation_fail"
                        )
                    }
                }
            }
            STATE_CROP_FROM_GALLERY -> {
                when {
                    isMLException -> {
                        EventTracker.track(
                            context,
                            "PT__gallery_click_fail",
                            "errorcode",
                            "timeout"
                        )
                    }
                    throwable is IOException -> {
                        EventTracker.track(
                            context,
                            "PT__gallery_click_fail",
                            "errorcode",
                            "network_problem"
                        )
                    }
                    else -> {
                        EventTracker.track(
                            context,
                            "PT__gallery_click_fail",
                            "errorcode",
                            "translation_fail"
                        )
                    }
                }
            }
        }
    }

    /**
     * Public entry point for an outside image. It sets the gallery crop state before loading, so
     * the Glide callbacks and later steps see that state.
     */
    fun setImageFromUri(uri: Uri) {
        currentStatus = STATE_CROP_FROM_GALLERY
        cropImageWrapContent()
        showCropImageView(uri = uri)
        enterSelectImageState()
    }

    /**
     * Holds the fragment weakly, so a pending pipeline does not keep it alive. A result is dropped
     * if the reference is cleared or the fragment is detached.
     */
    class SuccessConsumer(cameraFragment: CameraFragment) : Consumer<Bitmap?> {
        val fragmentRef = WeakReference<CameraFragment>(cameraFragment)

        override fun accept(t: Bitmap?) {
            val fragment = fragmentRef.get()
            if (fragment == null || fragment.isDetached) return
            fragment.recognitionSuccess(t)
            // enterResultState has already turned the crop state into a result state, so the
            // analytics switch also matches result states; for example, CROP_FROM_GALLERY becomes
            // RESULT_FROM_GALLERY and sends the gallery event.
            fragment.enterResultState()
            fragment.activity?.let {
                Log.d("debuglog", "translat sucess event${fragment.currentStatus}")
                when (fragment.currentStatus) {
                    STATE_CROP_FROM_CAMERA, STATE_RESULT_FROM_CAMERA -> EventTracker.track(
                        it,
                        "PT__camera_click_success",
                        null,
                        null
                    )
                    STATE_CROP_FROM_GALLERY, STATE_RESULT_FROM_GALLERY -> EventTracker.track(
                        it,
                        "PT__gallery_click_success",
                        null,
                        null
                    )
                }
            }
        }
    }

    /**
     * Uses a weak reference like SuccessConsumer. After showing the error, the screen still enters
     * result state, which puts the crop view in RESULT mode.
     */
    class ErrorConsumer(cameraFragment: CameraFragment) : Consumer<Throwable?> {
        val fragmentRef = WeakReference<CameraFragment>(cameraFragment)


        override fun accept(t: Throwable?) {
            val fragment = fragmentRef.get()
            if (fragment == null || fragment.isDetached) return
            val context = fragment.requireContext()
            t?.printStackTrace()
            fragment.recognitionFailure(t)
            fragment.enterResultState()
        }
    }

    /**
     * When set, returning to camera state finishes the activity instead.
     */
    private var screenShotMode = false

    fun setScreenShotMode(mode: Boolean) {
        screenShotMode = mode
    }

    /**
     * Swapping is allowed only when the target tag occurs in the comma-joined string of source
     * languages, since after a swap the target becomes the source.
     */
    private fun exchangeState() {
        val targetLang = targetLiveData.value ?: return

        mExchange.isEnabled = sourceSupportLanguages.contains(targetLang)
    }

    /**
     * Listens for local broadcasts with the action "key_event_action". cameraBroadcastReceiver
     * must be assigned before this runs.
     */
    private fun registerBroadcast() {
        LocalBroadcastManager.getInstance(requireContext())
            .registerReceiver(cameraBroadcastReceiver, IntentFilter("key_event_action"))
    }

    private fun unregisterBroadcast() {
        LocalBroadcastManager.getInstance(requireContext())
            .unregisterReceiver(cameraBroadcastReceiver)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        checkSourceLegal(context)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_camera, container, false)
    }

    /**
     * The order matters: the controller comes before the preview setup, and the views before the
     * first state change. The receiver comes before registration, the languages after the
     * observers exist, and the share intent last so it can leave camera state for crop.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mCameraSource = CameraController()
        initPreviewView(view)
        initView(view)
        cameraBroadcastReceiver = CameraBroadcastReceiver(this)
        registerBroadcast()
        enterCameraState()
        readLanguage(view)
        handleIntent()
        mCameraSource.setCallback(this)
    }

    override fun cameraInitializeFail(exception: Exception) {
        showErrorAlert(requireContext(), exception)
    }

    /**
     * Drops the capture if the fragment or activity is gone, since the view work that follows
     * needs them.
     */
    override fun onPicturetaked(data: ByteArray, metadata: PictureMetadata) {
        val activity = activity
        if (isDetached || activity == null || activity.isDestroyed) {
            return
        }
        onImageSaved(data, metadata)
    }

    override fun onPicturetakeFail(exception: Exception) {
        showErrorAlert(requireActivity(), exception)
    }

    /**
     * Mirrors the controller state into the torch checkbox: 0 checks it, 1 unchecks it, and any
     * other value is ignored.
     */
    override fun onStatusChange(state: Int) {
        when (state) {
            0 -> {
                flashLight?.isChecked = true
            }
            1 -> {
                flashLight?.isChecked = false
            }
        }
    }

    /**
     * The torch is turned off whenever the fragment pauses.
     */
    override fun onPause() {
        super.onPause()
        mCameraSource.setTorch(false, true)
    }

    /**
     * Stops the back-key broadcasts and cancels a running translation before the view goes away.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        unregisterBroadcast()
        translateDisposable?.let {
            if (!it.isDisposed) {
                it.dispose()
                translateDisposable = null
            }
        }
    }


    /**
     * Handles a key forwarded as a local broadcast, where a missing extra counts as back. From a
     * crop or result state, back returns to camera; in any other state it finishes the activity.
     */
    class CameraBroadcastReceiver(cameraFragment: CameraFragment) : BroadcastReceiver() {
        val fragmentRef = WeakReference<CameraFragment>(cameraFragment)

        override fun onReceive(context: Context, intent: Intent) {
            val fragment = fragmentRef.get() ?: return
            when (intent.action) {
                "key_event_action" -> {

                    when (intent.getIntExtra("key_event_extra", KeyEvent.KEYCODE_BACK)) {
                        KeyEvent.KEYCODE_BACK -> {
                            when (fragment.currentStatus) {
                                STATE_RESULT_FROM_GALLERY,
                                STATE_RESULT_FROM_CAMERA,
                                STATE_CROP_FROM_GALLERY,
                                STATE_CROP_FROM_CAMERA -> {
                                    fragment.enterCameraState()
                                }
                                else -> {
                                    fragment.activity?.finish()
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A click within 500 ms of the previous one is dropped, and the timestamp is still refreshed.
     * So steady taps every 300 ms are all ignored after the first.
     */
    override fun onClick(v: View) {
        val currentTimeMillis = System.currentTimeMillis()
        if (currentTimeMillis - singleClickTime < 500) {
            singleClickTime = currentTimeMillis
            return
        }
        singleClickTime = currentTimeMillis
        when (v.id) {
            R.id.btn_control -> {
                // Each control-button action, including leaving a result, needs an available,
                // connected network; otherwise only a snackbar is shown.
                val connectivityManager = v.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val networkInfo = connectivityManager.activeNetworkInfo
                if (networkInfo == null || !networkInfo.isAvailable || !networkInfo.isConnected) {
                    Snackbar.make(v, R.string.network_unavailable, Snackbar.LENGTH_SHORT).show()
                    return
                }
                mControlView.startAnimation(mControlView.pressAnimation)
                when (currentStatus) {
                    STATE_CAMERA -> {
                        takePicture(v.context)
                        EventTracker.track(v.context, "PT_camera_click")
                    }
                    STATE_RESULT_FROM_CAMERA, STATE_RESULT_FROM_GALLERY -> {
                        enterCameraState()
                    }
                    // croppedImage delivers its results later through the main-thread scheduler,
                    // so currentStatus is still the crop state when the event is chosen.
                    STATE_CROP_FROM_CAMERA, STATE_CROP_FROM_GALLERY -> {
                        croppedImage(v.context)
                        when (currentStatus) {
                            STATE_CROP_FROM_CAMERA -> {
                                EventTracker.track(
                                    v.context,
                                    "PT_camera_iden_click"
                                )
                            }
                            STATE_CROP_FROM_GALLERY -> {
                                EventTracker.track(
                                    v.context,
                                    "PT_gallery_iden_click"
                                )
                            }
                        }
                    }
                }
            }
            // The picked image comes back in onActivityResult under REQUEST_CODE_SELECT_IMAGE.
            R.id.iv_select_image -> {
                val intent = Intent(Intent.ACTION_PICK)
                intent.type = "image/*"
                startActivityForResult(intent, REQUEST_CODE_SELECT_IMAGE)
                EventTracker.track(v.context, "PT_gallery_click")
            }
            R.id.torch_selector -> {
                // A view that is not Checkable, or an unchecked box, turns the torch off.
                val isToggled = (v as? Checkable)?.isChecked
                mCameraSource.setTorch(isToggled == true, false)
                EventTracker.track(v.context, "PT_flash_click")
            }
            // Follows the same rule as the back key: crop and result states go back to camera, and
            // other states close the screen.
            R.id.iv_finish -> {
                when (currentStatus) {
                    STATE_CROP_FROM_CAMERA, STATE_CROP_FROM_GALLERY,
                    STATE_RESULT_FROM_GALLERY, STATE_RESULT_FROM_CAMERA -> {
                        enterCameraState()
                    }
                    else -> {
                        activity?.finish()
                    }
                }

            }
            R.id.tv_source_language, R.id.tv_target_language, R.id.language_selector -> {
                languagePicker(v.context, v)
                val context = v.context
                // The type code reflects the state the picker was opened from. Any state not
                // listed sends no event.
                when (currentStatus) {
                    STATE_CAMERA -> {
                        EventTracker.track(
                            context,
                            "PT_lan_click",
                            "type",
                            "1"
                        )
                    }
                    STATE_CROP_FROM_GALLERY -> {
                        EventTracker.track(
                            context,
                            "PT_lan_click",
                            "type",
                            "2"
                        )
                    }
                    STATE_CROP_FROM_CAMERA -> {
                        EventTracker.track(
                            context,
                            "PT_lan_click",
                            "type",
                            "4"
                        )
                    }
                    STATE_RESULT_FROM_CAMERA -> {
                        EventTracker.track(
                            context,
                            "PT_lan_click",
                            "type",
                            "5"
                        )
                    }
                    STATE_RESULT_FROM_GALLERY -> {
                        EventTracker.track(
                            context,
                            "PT_lan_click",
                            "type",
                            "3"
                        )
                    }
                }

            }
            R.id.iv_exchange -> {
                exchangeLanguage(v.context)
            }
        }
    }


    /**
     * A picked image starts the gallery crop flow. A null Uri, as from a cancelled pick, is
     * ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQUEST_CODE_SELECT_IMAGE -> {
                val uri: Uri? = data?.data
                if (uri != null) {
                    currentStatus = STATE_CROP_FROM_GALLERY
                    setImageFromUri(uri)
                }
            }
            // Language results are only persisted under the matching key; the LiveData values and
            // labels are not changed here.
            REQUEST_CODE_SELECT_SOURCE_LANGUAGE, REQUEST_CODE_SELECT_TARGET_LANGUAGE -> {
                val keyName = when (requestCode) {
                    REQUEST_CODE_SELECT_SOURCE_LANGUAGE -> "key_source_lang"
                    REQUEST_CODE_SELECT_TARGET_LANGUAGE -> PREFER_KEY_TARGET_LANG
                    else -> return
                }
                val language = data?.getStringExtra("languageTag") ?: return
                MMKV.defaultMMKV().encode(keyName, language)
            }
        }
    }
}
