/*
 * A radio button with its standard indicator removed that paints an optional image centred over
 * the normal button content in onDraw, shrinking the image to fit the view but never enlarging it.
 */
package com.mivotix.ibody.app.helpers.segmented;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RadioButton;

public class CenteredRadioImageButton extends RadioButton{

    Drawable image;

    public CenteredRadioImageButton(Context context, AttributeSet attrs){
        super(context,attrs);
        // Resource id 0 clears the default radio indicator, so only the text and the image painted
        // in onDraw are visible.
        this.setButtonDrawable(0);
    }

    @Override
    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);
        if(image != null){
            // Copying the view's drawable state lets a stateful image follow the checked and
            // pressed states.
            image.setState(getDrawableState());
            int intrinsicHeight=image.getIntrinsicHeight();
            int intrinsicWidth=image.getIntrinsicWidth();
            int width=getWidth();
            int height=getHeight();
            // shrink the image to fit, but never enlarge it
            float scale=1f;
            if(intrinsicWidth>width||intrinsicHeight>height)
                scale=Math.min((float)width/(float)intrinsicWidth,(float)height/(float)intrinsicHeight);
            // Adding 0.5 before the int cast rounds to nearest: a 200x100 image in a 100x100 view
            // scales by 0.5 to 100x50, giving left 0 and top (100-50)*0.5+0.5=25.5, so 25.
            int left=(int) ((float)(width-(intrinsicWidth*scale))*0.5f+0.5f);
            int top=(int) ((float)(height-(intrinsicHeight*scale))*0.5f+0.5f);
            image.setBounds(left,top,(int)(left+(intrinsicWidth*scale)),(int)(top+(intrinsicHeight*scale)));
            image.draw(canvas);
        }
    }
}
