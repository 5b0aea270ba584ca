/*
 * A checkbox preference that behaves like the stock one but, each time its row is bound, turns off
 * single-line mode on the title so long titles wrap; every constructor only passes its arguments
 * to the superclass.
 */
package com.pelrilia.inkachristiemp3offlinefullalbum;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr,
                                    int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    @Override
    public final void onBindViewHolder(final PreferenceViewHolder holder) {
        // The superclass binds the row first, so the title change is made on the already bound
        // view.
        super.onBindViewHolder(holder);
        // Let the title wrap onto several lines.
        TextView title = (TextView) holder.findViewById(android.R.id.title);
        // A row layout without the standard title id leaves the title unchanged.
        if (title != null) {
            title.setSingleLine(false);
        }
    }
}
