/*
 * Builds and shows a configurable alert dialog in one of two layouts. One is a plain dialog with
 * an optional title, text, custom view, spinner and up to three text buttons. The other is a
 * titled list of strings with a cancel button. The nested Builder only records settings; build()
 * passes it to the private constructor, whose init inflates the layout chosen by whether the item
 * list is null or empty and wires views and click handlers from the builder's values. The platform
 * AlertDialog is created only in show(), so show() must run before isShowing, hide() or dismiss().
 * Once the dialog is attached, a posted check stacks the buttons vertically if any button label
 * was ellipsized.
 */
package com.ixvavex.common_ui.dialogs

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.FontRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixvavex.common_ui.R
import com.ixvavex.common_ui.views.ClipSDKCircularProgressView

/**
 * The dialog keeps the builder for its whole lifetime, and click handlers read listeners from it
 * at click time. So calling onPositiveClick on the builder after build() still changes what a
 * later click does.
 */
class ClipSDKDialog private constructor(private val builder: Builder) {

    private lateinit var clipDialogContainer: LinearLayout
    private lateinit var positiveButton: TextView
    private lateinit var negativeButton: TextView
    private lateinit var neutralButton: TextView
    private lateinit var progress: ClipSDKCircularProgressView

    /**
     * Slots are indexed by INDEX_POSITIVE, INDEX_NEGATIVE and INDEX_NEUTRAL. A slot stays null
     * when that button has no text, so the non-null entries, in slot order, are exactly the shown
     * buttons.
     */
    private val visibleButtons: Array<TextView?> = arrayOfNulls(3)

    /**
     * Reads alertDialog, so this throws UninitializedPropertyAccessException if used before
     * show().
     */
    val isShowing: Boolean
        get() {
            return alertDialog.isShowing
        }

    /**
     * Property initializers and init blocks run in declaration order, so this must stay above
     * init, which configures it. END selects the ClipSdkDialogBottomTheme style, and show() pairs
     * it with a full-width window at the bottom.
     */
    private val alertDialogBuilder: AlertDialog.Builder =
        if (builder.dialogOrientation == ClipSDKDialog.Orientation.END) {
            AlertDialog.Builder(builder.context, R.style.ClipSdkDialogBottomTheme)
        } else {
            AlertDialog.Builder(builder.context)
        }

    /**
     * Inflated once in init and handed to the AlertDialog builder; every findViewById call in this
     * class searches this view.
     */
    private var view: View
    /**
     * Assigned only in show(). Click handlers read it only when clicked, which can only happen
     * after the dialog is shown.
     */
    private lateinit var alertDialog: AlertDialog

    init {
        // Example: itemsList null or emptyList() gives the generic layout and setUpDialogViews(),
        // while listOf("A") gives the list layout. The same test inside apply below keeps the
        // layout and its setup in step.
        val layout = if (builder.itemsList.isNullOrEmpty()) R.layout.clip_sdk_generic_dialog
        else R.layout.clip_sdk_generic_dialog_list

        view = LayoutInflater.from(builder.context).inflate(layout, null, false)
        alertDialogBuilder.apply {
            // Controls cancelling with the back button; cancelling on touch outside is set
            // separately in show().
            setCancelable(builder.isCancelable)
            setView(view)
            if (builder.itemsList.isNullOrEmpty()) setUpDialogViews() else setUpDialogListView()
        }
    }

    /**
     * Sets up the list layout: the title text only (builder colors, fonts and orientations are not
     * applied here), a cancel button, and a vertical RecyclerView with dividers. Custom view,
     * content, progress and the three text buttons are ignored in this mode, and the lateinit
     * button fields stay unset.
     */
    private fun setUpDialogListView() {
        val txtTitle = view.findViewById<TextView>(R.id.txtTitleListDialog)
        val cancelButton = view.findViewById<Button>(R.id.cancelButtonList)
        val recyclerItems = view.findViewById<RecyclerView>(R.id.recyclerItemListDialog)

        builder.title?.let {
            // Set Title
            txtTitle.text = builder.title
        } ?: run {
            // Hide Title
            txtTitle.visibility = GONE
        }
        // On the platform Dialog, cancel() reports a cancel and then dismisses, so both
        // cancelListener and dismissListener set in show() run.
        cancelButton.setOnClickListener {
            // Cancel
            alertDialog.cancel()
        }
        recyclerItems.apply {
            layoutManager = LinearLayoutManager(builder.context, RecyclerView.VERTICAL, false)
            val divider = DividerItemDecoration(builder.context, DividerItemDecoration.VERTICAL)
            // If the drawable cannot be loaded, the decoration keeps its default divider.
            ContextCompat.getDrawable(builder.context, R.drawable.clip_sdk_divider_item_list)
                ?.let { divider.setDrawable(it) }
            addItemDecoration(divider)
            // Adapter
            builder.itemsList?.let {
                // Runs the caller's callback first, then dismisses when autoDismiss is true. This
                // is the reverse of the text buttons, which dismiss before calling back.
                adapter = ClipSDKItemsDialogAdapter(it) { position, view ->
                    builder.onItemClickListener(position, view)
                    if (builder.autoDismiss) {
                        alertDialog.dismiss()
                    }
                }
            }
        }
    }

    /**
     * Sets up the generic layout. Each optional part is shown only when its builder value is
     * non-null (title, content, each button) or, for progress, when the flag is set; otherwise its
     * view is set to GONE. Only buttons with text get a listener and a slot in visibleButtons,
     * which resetPositionIfNeed() reads, so that call must stay last.
     */
    private fun setUpDialogViews() {
        clipDialogContainer = view.findViewById(R.id.clipDialogContainer)
        val txtTitle = view.findViewById<TextView>(R.id.txtTitleDialog)
        val txtContent = view.findViewById<TextView>(R.id.txtContentDialog)
        positiveButton = view.findViewById(R.id.btnPositiveDialog)
        negativeButton = view.findViewById(R.id.btnNegativeDialog)
        neutralButton = view.findViewById(R.id.btnNeutralDialog)
        progress = view.findViewById(R.id.progress)

        // Set a custom view on the dialog, if one is provided.
        builder.customView?.let {
            clipDialogContainer.addView(it)
        }

        builder.title?.let {
            // Set title text, style and its orientation
            txtTitle.text = builder.title
            // Colors and fonts are resource ids. The builder getters replace the -1 default with
            // library defaults, so these calls never receive -1.
            txtTitle.setTextColor(resolveColor(builder.titleTextColor))
            txtTitle.gravity = resolveGravity(builder.titleTextOrientation)
            txtTitle.typeface = resolveFont(builder.titleTextFont)
        } ?: run {
            // Hide Title
            txtTitle.visibility = GONE
        }
        builder.content?.let {
            // Set content text, style and its orientation
            txtContent.text = it
            txtContent.setTextColor(resolveColor(builder.contentTextColor))
            txtContent.gravity = resolveGravity(builder.contentTextOrientation)
            txtContent.typeface = resolveFont(builder.contentTextFont)
        } ?: run {
            // Hide Content
            txtContent.visibility = GONE
        }
        if (builder.isIndeterminateProgress) {
            // Show progress indeterminate
            progress.visibility = VISIBLE
        } else {
            // Hide progress
            progress.visibility = GONE
        }
        builder.positiveButtonText?.let {
            // Set positive text and listener
            positiveButton.text = it
            // The dismiss happens before the callback, so when autoDismiss is true the AlertDialog
            // passed in is already dismissed.
            positiveButton.setOnClickListener {
                if (builder.autoDismiss) {
                    alertDialog.dismiss()
                }
                builder.positiveButtonClickListener(alertDialog)
            }
            // Save reference to calculate position orientation & size
            visibleButtons[INDEX_POSITIVE] = positiveButton
        } ?: run {
            // Hide positive button
            positiveButton.visibility = GONE
        }
        builder.negativeButtonText?.let {
            // Set negative text and listener
            negativeButton.text = it
            negativeButton.setOnClickListener {
                if (builder.autoDismiss) {
                    alertDialog.dismiss()
                }
                builder.negativeButtonClickListener(alertDialog)
            }
            // Save reference to calculate position orientation & size
            visibleButtons[INDEX_NEGATIVE] = negativeButton
        } ?: run {
            // Hide negative button
            negativeButton.visibility = GONE
        }
        builder.neutralButtonText?.let {
            // Set neutral text and listener
            neutralButton.text = it
            neutralButton.setOnClickListener {
                if (builder.autoDismiss) {
                    alertDialog.dismiss()
                }
                builder.neutralButtonClickListener(alertDialog)
            }
            // Save reference to calculate position orientation & size
            visibleButtons[INDEX_NEUTRAL] = neutralButton
        } ?: run {
            // Hide neutral button
            neutralButton.visibility = GONE
        }
        // With no visible buttons this does nothing.
        resetPositionIfNeed()
    }

    /**
     * Switches the button row to a vertical stack when a label does not fit. The check is posted
     * to the last visible button, so it runs from the UI thread's queue once the view is attached,
     * rather than now, when nothing is measured and every TextView.layout is still null.
     */
    private fun resetPositionIfNeed() {
        // Shadows the field with only its non-null entries, keeping slot order.
        val visibleButtons = visibleButtons.filterNotNull()
        visibleButtons.lastOrNull()?.let { lastBtn ->
            // Wait ui draw
            lastBtn.post {
                // Check if change orientation to vertical
                if (needChangeOrientation(visibleButtons)) {
                    // Example with positive and neutral shown: positive gets TOP to the parent's
                    // TOP, neutral gets TOP to positive's BOTTOM, and both are pinned START and
                    // END to the parent. Cloning keeps every constraint from the XML; only the
                    // anchors connected here are replaced.
                    val contentButtons = view.findViewById<ConstraintLayout>(R.id.contentButtons)
                    val constraintBts = ConstraintSet()
                    constraintBts.clone(contentButtons)

                    // The previous button in the stack. It is null only for the first button,
                    // which is anchored to the parent instead.
                    var lastView: TextView? = null
                    visibleButtons.forEach {
                        // Set positions to top->bottom
                        if (lastView == null) constraintBts.connect(
                            it.id,
                            ConstraintSet.TOP,
                            ConstraintSet.PARENT_ID,
                            ConstraintSet.TOP
                        )
                        else constraintBts.connect(
                            it.id,
                            ConstraintSet.TOP,
                            lastView!!.id,
                            ConstraintSet.BOTTOM
                        )
                        fillHorizontalConstraint(it, constraintBts)
                        lastView = it
                    }
                    // Reposition buttons
                    constraintBts.applyTo(contentButtons)
                    // Forces a redraw after the new constraints are applied.
                    view.invalidate()
                }
            }
        }
    }

    /**
     * Stretches the button between the parent's start and end and aligns its text to the end, so
     * stacked labels line up on the same edge.
     */
    private fun fillHorizontalConstraint(textButton: TextView, constraintSet: ConstraintSet) {
        constraintSet.connect(
            textButton.id,
            ConstraintSet.END,
            ConstraintSet.PARENT_ID,
            ConstraintSet.END
        )
        constraintSet.connect(
            textButton.id,
            ConstraintSet.START,
            ConstraintSet.PARENT_ID,
            ConstraintSet.START
        )
        textButton.gravity = Gravity.END
    }

    // True when the text of any button is ellipsized.
    private fun needChangeOrientation(visibleButtons: List<TextView>): Boolean {
        // Stops at the first line of the first button that has an ellipsis. A button whose layout
        // is null (not laid out yet) or has no lines counts as fitting.
        var result = false
        for (button in visibleButtons) {
            val layout = button.layout
            if (layout != null && layout.lineCount > 0) {
                val lineCount = layout.lineCount
                for (i in 0 until lineCount) {
                    if (layout.getEllipsisCount(i) > 0) {
                        result = true
                        break
                    }
                }
            }
            if (result) break
        }
        return result
    }

    /**
     * Passes a null theme, so the color is resolved without any theme.
     */
    private fun resolveColor(@ColorRes colorId: Int): Int =
        ResourcesCompat.getColor(builder.context.resources, colorId, null)

    /**
     * ResourcesCompat.getFont with a Context loads the font synchronously on the calling thread.
     */
    private fun resolveFont(@FontRes fontId: Int): Typeface? =
        ResourcesCompat.getFont(builder.context, fontId)

    /**
     * Maps the shared Orientation enum to text gravity; CENTER centres horizontally only.
     */
    private fun resolveGravity(orientation: Orientation): Int = when (orientation) {
        Orientation.START -> Gravity.START
        Orientation.CENTER -> Gravity.CENTER_HORIZONTAL
        Orientation.END -> Gravity.END
    }

    /**
     * Each call creates a new AlertDialog from the configured builder and overwrites alertDialog.
     * The listeners are attached before show(), so a dismissal or cancel of this window is always
     * reported.
     */
    fun show() {
        alertDialog = alertDialogBuilder.create().apply {
            // On the platform Dialog, passing true here also makes the dialog cancelable,
            // overriding cancelable(false).
            setCanceledOnTouchOutside(builder.isCancelableOnTouchOutside)
            // Fires for every dismissal: auto-dismiss on a click, dismiss(), and the dismiss that
            // follows a cancel.
            setOnDismissListener {
                builder.dismissListener.invoke()
            }
            setOnCancelListener {
                builder.cancelListener.invoke()
            }
            show()
        }

        // The window size and gravity are changed after show(), once the window exists. For END
        // the window spans the full width at the bottom, matching the theme chosen for
        // alertDialogBuilder. Other orientations only get the ClipSdkDialogAnimation window
        // animations.
        if (builder.dialogOrientation == ClipSDKDialog.Orientation.END) {
            // Change dialog orientation
            alertDialog.window?.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            alertDialog.window?.setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
        } else {
            // Change animation
            alertDialog.window?.setWindowAnimations(R.style.ClipSdkDialogAnimation)
        }
    }

    /**
     * Hides the window without dismissing the dialog, so dismissListener does not fire. Like
     * dismiss(), it requires show() to have run first.
     */
    fun hide() {
        alertDialog.hide()
    }

    /**
     * Triggers the dismiss listener registered in show().
     */
    fun dismiss() {
        alertDialog.dismiss()
    }

    /**
     * Class used to make a ClipSDKDialog.
     */
    class Builder(val context: Context) {

        /**
         * These have public getters and private setters: the dialog reads every value, and only
         * the fluent methods below change them.
         */
        var title: CharSequence? = null
            private set
        var content: CharSequence? = null
            private set
        var customView: View? = null
            private set

        /**
         * Unlike most fields here, this has a public setter. Any non-empty list makes the
         * constructor use the list layout, where content, buttons and the custom view are ignored.
         */
        var itemsList: List<String>? = null

        var isCancelable = false
            private set
        var isCancelableOnTouchOutside = false
            private set
        var isIndeterminateProgress = false
            private set

        /**
         * -1 means unset, and the getter then returns a default resource id. Example: if
         * settitleTextColor is never called, this reads R.color.clip_sdk_black, and passing -1
         * explicitly gives the same result.
         */
        var titleTextColor = -1
            get() {
                return if (field == -1) {
                    R.color.clip_sdk_black
                } else field
            }
            private set

        var contentTextColor = -1
            get() {
                return if (field == -1) {
                    R.color.clip_sdk_gray_10
                } else field
            }
            private set

        /**
         * Uses the same -1 convention as the colors: the title defaults to
         * R.font.clip_sdk_roboto_medium and the content to R.font.clip_sdk_roboto_light.
         */
        var titleTextFont = -1
            get() {
                return if (field == -1) {
                    R.font.clip_sdk_roboto_medium
                } else field
            }
            private set

        var contentTextFont = -1
            get() {
                return if (field == -1) {
                    R.font.clip_sdk_roboto_light
                } else field
            }
            private set

        /**
         * A null text hides the matching button; any non-null text shows it and gives it a click
         * handler.
         */
        var negativeButtonText: CharSequence? = null
            private set
        var positiveButtonText: CharSequence? = null
            private set
        var neutralButtonText: CharSequence? = null
            private set

        /**
         * dialogOrientation picks the window theme and placement, while the two text orientations
         * only set the gravity of the title and content.
         */
        var dialogOrientation = Orientation.CENTER
            private set
        var titleTextOrientation = Orientation.START
            private set
        var contentTextOrientation = Orientation.START
            private set

        /**
         * The defaults do nothing, so a button with text but no listener only dismisses, and only
         * when autoDismiss is true.
         */
        var positiveButtonClickListener: (AlertDialog) -> Unit = {}
            private set
        var negativeButtonClickListener: (AlertDialog) -> Unit = {}
            private set
        var neutralButtonClickListener: (AlertDialog) -> Unit = {}
            private set

        /**
         * True by default, so a button or list-item click closes the dialog unless turned off.
         */
        var autoDismiss: Boolean = true
            private set
        /**
         * Receives whatever position and view the list adapter passes on a click; used only in the
         * list layout.
         */
        var onItemClickListener: (position: Int, view: View) -> Unit = { _, _ -> }
        var dismissListener: () -> Unit = {}
        var cancelListener: () -> Unit = {}

        // Title & Content

        fun setTitle(title: Int): Builder {
            // Resolved immediately with getText, which keeps any styling spans in the string
            // resource.
            this.title = context.getText(title)
            return this
        }

        fun setContent(content: Int): Builder {
            this.content = context.getText(content)
            return this
        }

        fun setTitle(title: CharSequence): Builder {
            this.title = title
            return this
        }

        fun setContent(content: CharSequence): Builder {
            this.content = content
            return this
        }

        /**
         * Takes a color resource id, not a color value; resolveColor turns it into a color when
         * the view is set up.
         */
        fun settitleTextColor(@ColorRes titleTextColor: Int): Builder {
            this.titleTextColor = titleTextColor
            return this
        }

        fun setContentTextColor(@ColorRes contentTextColor: Int): Builder {
            this.contentTextColor = contentTextColor
            return this
        }

        fun setTitleTextFont(@FontRes titleTextFont: Int): Builder {
            this.titleTextFont = titleTextFont
            return this
        }

        fun setContentTextFont(@FontRes contentTextFont: Int): Builder {
            this.contentTextFont = contentTextFont
            return this
        }

        fun setDialogOrientation(dialogOrientation: Orientation): Builder {
            this.dialogOrientation = dialogOrientation
            return this
        }

        fun setTitleTextOrientation(titleTextOrientation: Orientation): Builder {
            this.titleTextOrientation = titleTextOrientation
            return this
        }

        fun setContentTextOrientation(contentTextOrientation: Orientation): Builder {
            this.contentTextOrientation = contentTextOrientation
            return this
        }

        // Buttons

        fun positiveText(@StringRes positiveText: Int): Builder {
            // Button texts given as resource ids are resolved right away, like the title and
            // content.
            this.positiveButtonText = context.getText(positiveText)
            return this
        }

        fun negativeText(@StringRes negativeText: Int): Builder {
            this.negativeButtonText = context.getText(negativeText)
            return this
        }

        fun neutralText(@StringRes neutralButtonText: Int): Builder {
            this.neutralButtonText = context.getText(neutralButtonText)
            return this
        }

        fun positiveText(positiveText: CharSequence): Builder {
            this.positiveButtonText = positiveText
            return this
        }

        fun negativeText(negativeText: CharSequence): Builder {
            this.negativeButtonText = negativeText
            return this
        }

        fun neutralText(neutralButtonText: CharSequence): Builder {
            this.neutralButtonText = neutralButtonText
            return this
        }

        // Listeners

        fun onPositiveClick(positiveClickListener: (AlertDialog) -> Unit): Builder {
            this.positiveButtonClickListener = positiveClickListener
            return this
        }

        fun onNegativeClick(negativeClickListener: (AlertDialog) -> Unit): Builder {
            this.negativeButtonClickListener = negativeClickListener
            return this
        }

        fun onNeutralClick(neutralClickListener: (AlertDialog) -> Unit): Builder {
            this.neutralButtonClickListener = neutralClickListener
            return this
        }

        // Initial config

        fun cancelable(isCancelable: Boolean): Builder {
            this.isCancelable = isCancelable
            return this
        }

        fun cancelableOnTouchOutside(isCancelableOnTouchOutside: Boolean): Builder {
            this.isCancelableOnTouchOutside = isCancelableOnTouchOutside
            return this
        }

        fun autoDismiss(autoDismiss: Boolean): Builder {
            this.autoDismiss = autoDismiss
            return this
        }

        /**
         * Sets the flag only; nothing on this builder turns it off again.
         */
        fun indeterminateProgress(): Builder {
            this.isIndeterminateProgress = true
            return this
        }

        /**
         *
         * Sets a listener to be invoked when the dialog is dismissed.
         *
         * @param dismissListener A dismiss listener lambda function
         * @return This Builder object to allow for chaining of calls to set methods
         */
        fun dismissListener(dismissListener: () -> Unit = {}): Builder {
            // Calling this with no argument resets the listener to a no-op.
            this.dismissListener = dismissListener
            return this
        }

        /**
         *
         * Sets a call back to be invoked when the dialog is canceled.
         *
         * @param cancelListener A call back that will be invoked onCancel
         * @return This Builder object to allow for chaining
         */
        fun addCancelListener(cancelListener: () -> Unit = {}): Builder {
            // Runs only for cancels (back button, touch outside, or the list's cancel button), and
            // always before the dismiss listener.
            this.cancelListener = cancelListener
            return this
        }

        /**
         * Set a custom view to be the contents of the dialog.
         *
         * @param view the view to set to the custom view area of the dialog.
         * @return the builder, for chaining.
         */
        fun setCustomView(view: View): Builder {
            // Used only by the generic layout, where it is added to clipDialogContainer; the list
            // layout ignores it.
            this.customView = view
            return this
        }


        /**
         * Sets a list of items to display and a callback that is invoked
         * when an item is selected.
         *
         * @param items the items for display.
         * @param onItemClickListener Callback interface that must be implemented to handle the
         * item click.
         * @return the builder, for chaining
         */
        fun setItemList(items: List<String>, onItemClickListener: (position: Int, view: View) -> Unit): Builder {
            // Stores the list as given. An empty list still gives the generic layout, because init
            // checks isNullOrEmpty.
            this.itemsList = items
            this.onItemClickListener = onItemClickListener
            return this
        }

        /**
         * Create the [ClipSDKDialog] instance without showing it.
         *
         * @return a new `ClipSDKDialog` instance.
         */
        fun build() = ClipSDKDialog(this)

        /**
         * Builds a [ClipSDKDialog] with the arguments supplied to this builder and shows the dialog.
         */
        fun show(): ClipSDKDialog {
            // Each call builds a new dialog from this builder's current values. The returned
            // instance is needed later for hide() or dismiss().
            val dialog = build()
            dialog.show()
            return dialog
        }
    }

    /**
     * Used both for dialog placement, where only END changes anything, and for title and content
     * text gravity.
     */
    enum class Orientation {
        START, CENTER, END,
    }

    companion object {
        // Slot of each button in visibleButtons
        private const val INDEX_POSITIVE = 0
        private const val INDEX_NEGATIVE = 1
        private const val INDEX_NEUTRAL = 2
    }
}
