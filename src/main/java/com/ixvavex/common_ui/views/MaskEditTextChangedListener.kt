/*
 * Reformats an EditText as the user types. Each change is stripped of mask symbols and compared
 * with the stored raw text, then reported through watchChanges. The text is written back with a
 * conditional or default mask applied, and the cursor is moved to the end. symbolMask collects the
 * non-'#' characters of every mask added, and these are what unmasking removes.
 */
package com.ixvavex.common_ui.views

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/**
 *
 * EditTextChanged listener with mask
 *
 * @param defaultMask: Mask to apply replace chars separate by '#'
 * ex:  ###-#####-#### generates 812-37263-9876
 * @param mEditText: EditText to set the mask
 *
 * */
class MaskEditTextChangedListener(private var defaultMask: String, private val mEditText: EditText) : TextWatcher {

    private val conditionalMasks = mutableListOf<ConditionalMask>()
    private val symbolMask: HashSet<String> = hashSetOf()

    var text: String = ""
        private set
    var enabled: Boolean = true
    var watchChanges: ((view: String) -> Unit)? = null


    init {
        initSymbolMask()
    }

    /**
     * Only adds to the set, so symbols from earlier masks are still stripped after updateMask.
     */
    private fun initSymbolMask() {
        (0..defaultMask.count() - 1).forEach { i ->
            val char = defaultMask[i]
            if (char != '#')
                symbolMask.add(char.toString())
        }
    }

    fun addConditionalMask(mask: String, condition: (view: String) -> Boolean) {
        conditionalMasks.add(ConditionalMask(mask, condition))
        mask.filter { it != '#' }.forEach { symbolMask.add(it.toString()) }
    }

    fun updateMask(mask: String) {
        this.defaultMask = mask
        initSymbolMask()
    }

    fun unmaskedString(): String = mEditText.text.toString().unmask(symbolMask)

    override fun afterTextChanged(s: Editable) {

    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        if (!enabled) {
            return
        }

        val unmaskText = s.toString().unmask(symbolMask)

        // setText below fires onTextChanged again with the same raw value, and this check stops
        // that second pass.
        if (this.text == unmaskText)
            return

        watchChanges?.let { it(unmaskText) }

        this.text = unmaskText

        var modifiedText: String? = null
        // When several conditions match, the last matching mask wins; when none match, defaultMask
        // applies.
        conditionalMasks.forEach {
            if (it.shouldMask(unmaskText)) {
                modifiedText = unmaskText.mask(it.mask)
            }
        }

        val finalText = modifiedText?: unmaskText.mask(defaultMask)
        mEditText.setText(finalText)
        mEditText.setSelection(mEditText.text.length)
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    class ConditionalMask(val mask: String, val shouldMask: ((value: String) -> Boolean))

}
