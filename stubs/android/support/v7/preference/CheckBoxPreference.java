// Small stand-in for the Android support library's CheckBoxPreference: only the members this app calls,
// handed on to the framework's CheckBoxPreference.
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Extends the framework class; the library's extends its own TwoStatePreference.
 */
public class CheckBoxPreference extends android.preference.CheckBoxPreference {

    public CheckBoxPreference(Context context) {
        super(context);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /** Binds the row: title, summary and the checkbox state. */
    public void onBindViewHolder(PreferenceViewHolder holder) {
        onBindView(holder.itemView);
    }
}
