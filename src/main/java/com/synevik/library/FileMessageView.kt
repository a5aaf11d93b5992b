/*
 * Shows a file attachment inside a chat message as a name, a size and an icon that reflects
 * download progress. setFile fills in the texts and passes the file's url to a lazily created
 * LoadingDelegate. The delegate's callbacks drive the icon's loading state and progress, and it
 * reports a finished, visible load to the inner listener. setAuthor should run before applyTheme,
 * because the author flag chooses colours and background.
 */
package com.synevik.library

import android.content.Context
import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import com.synevik.library.utils.views.messages.HcMessageView

internal class FileMessageView(
    context: Context,
    private val innerListener: HcMessageView.InnerListener
) : ConstraintLayout(context), ThemeAware {

    private val binding = FileMessageBinding.inflate(LayoutInflater.from(context), this, true)

    private var file: MessageData.MessageFile? = null
    private var author = false

    /**
     * Kept as a Lazy so that detach can check whether the delegate was ever created, instead of
     * building one just to release it.
     */
    private val loadingLazy = lazy { LoadingDelegate() }
    private val loading: LoadingDelegate by loadingLazy

    init {
        setupViews()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (loadingLazy.isInitialized()) loading.release()
    }

    fun setAuthor(isAuthor: Boolean) {
        this.author = isAuthor
    }

    fun setFile(file: MessageData.MessageFile) {
        // A missing name or size shows a placeholder instead of empty text.
        binding.fileName.text = file.name ?: "N/A"
        binding.fileSize.text = file.size ?: "0B"
        // Stored for the container click handler, which passes null if no file has been set yet.
        this.file = file
        // The first access here creates the delegate.
        loading.bind(file.url)
    }

    fun setLoading(isLoading: Boolean) {
        binding.fileIcon.setLoading(isLoading)
    }

    override fun applyTheme(themeController: ThemeController) {
        val textColor = themeController.getTextColor(author)

        binding.fileIcon.setAuthor(isAuthor())
        binding.fileIcon.applyTheme(themeController)

        binding.fileName.setTextColor(textColor)
        binding.fileSize.setTextColor(textColor)

        binding.fileContainer.background = themeController.getBackground(isAuthor())
    }

    fun isAuthor(): Boolean = author

    private fun setupViews() {
        binding.fileIcon.setImageResource(R.drawable.ic_hc_attach_file)

        binding.fileContainer.setOnClickListener {
            innerListener.onFileClick(file)
        }
        // Icon taps go to the loading controller, while taps on the rest of the container open the
        // file.
        binding.fileIcon.setOnIconClick {
            loading.onIconClick()
        }
    }

    inner class LoadingDelegate : LoadingController() {
        override fun onLoading(isLoading: Boolean) {
            setLoading(isLoading)
        }

        override fun onProgress(progress: Float) {
            binding.fileIcon.setProgress(progress)
        }

        /**
         * The base class handles completion first, and only visible completions reach
         * onFileLoaded.
         */
        override fun onComplete(url: String?, isVisible: Boolean) {
            super.onComplete(url, isVisible)
            if (isVisible) innerListener.onFileLoaded(this@FileMessageView)
        }
    }
}
