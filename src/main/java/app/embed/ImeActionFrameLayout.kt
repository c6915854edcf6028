package app.embed

import android.content.Context
import android.text.InputType
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView

// Turns Enter on a focused single-line EditText into its IME editor action
// before the IME gets the key.
internal class ImeActionFrameLayout(context: Context) : FrameLayout(context) {

	override fun dispatchKeyEventPreIme(event: KeyEvent): Boolean {
		if (isEnterKey(event.keyCode)) {
			// A null or non-EditText focus falls through to normal dispatch.
			val focused = findFocus() as? TextView
			if (focused is EditText && isSingleLine(focused.inputType)) {
				// Acting only on ACTION_UP fires the editor action once per press, while returning
				// true for both halves keeps the IME from seeing either.
				if (event.action == KeyEvent.ACTION_UP) {
					val action = toEditorAction(focused.imeOptions)
					focused.onEditorAction(action)
				}
				// the key is consumed on both down and up
				return true
			}
		}
		return super.dispatchKeyEventPreIme(event)
	}

	companion object {
		internal fun isEnterKey(keyCode: Int): Boolean =
				keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER

		internal fun isSingleLine(inputType: Int): Boolean =
				inputType and InputType.TYPE_TEXT_FLAG_MULTI_LINE == 0

		internal fun toEditorAction(options: Int): Int {
			val action = options and EditorInfo.IME_MASK_ACTION
			return when (action) {
				// Unspecified or none become DONE so Enter always fires an action; others like
				// SEARCH pass through.
				EditorInfo.IME_ACTION_UNSPECIFIED,
				EditorInfo.IME_ACTION_NONE,
				-> EditorInfo.IME_ACTION_DONE

				else -> action
			}
		}
	}
}
