package com.mivotix.ibody.app.helpers.segmented;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

/**
 * Radio group whose buttons (CenteredRadioImageButton) sit side by side as one segmented bar, as in
 * the filter dialog's choices of this or last week, month, year and the free range's from and to.
 */
public class SegmentedRadioGroup extends RadioGroup {

	public SegmentedRadioGroup(Context context) {
		super(context);
	}

	public SegmentedRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
