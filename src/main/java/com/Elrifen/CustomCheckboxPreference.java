/*
 * A checkbox preference whose title may wrap over several lines: after the standard binding, the
 * title view is taken out of single-line mode. The constructors only pass their arguments on.
 */
package com.Elrifen;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context) {
		super(context);
	}
	public CustomCheckboxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

	@Override
	public final void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);
		// The lookup may give null when the bound layout has no view with the platform title id,
		// hence the check.
		TextView titleView = (TextView) holder.findViewById(android.R.id.title);
		if (titleView != null) {
			titleView.setSingleLine(false);	// title
		}
	}
}
