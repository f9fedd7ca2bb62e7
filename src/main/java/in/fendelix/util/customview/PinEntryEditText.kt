/*
 * Sets an edit text, once at construction, to a number keyboard and at most six characters;
 * @JvmOverloads provides the constructors that layout inflation calls.
 */
package `in`.fendelix.util.customview

import android.content.Context
import android.text.InputFilter
import android.text.InputType
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatEditText

/** The field for a six-digit code. */
class PinEntryEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
        defStyleAttr: Int = android.R.attr.editTextStyle) : AppCompatEditText(context, attrs, defStyleAttr) {

    init {
        inputType = InputType.TYPE_CLASS_NUMBER
        filters = arrayOf(InputFilter.LengthFilter(6))
    }
}
