/*
 * Maps a BMI value to a traffic-light colour. buildAmpelArray fills an ordered list of five bands:
 * a low band, a green band whose limits depend on bmiKind and on the user's age or gender from
 * Global.so, then yellow, orange and red bands with fixed limits up to 100. The constructor builds
 * the list, and setBmiKind rebuilds it only when the kind changes, so the age and gender values
 * are read only at those moments. getBMIColor scans the bands in order and returns the first match
 * as a semi-transparent colour.
 */
package com.mivotix.ibody.app.helpers;

import android.graphics.Color;

import com.mivotix.ibody.app.Constants;
import com.mivotix.ibody.app.Global;

import java.util.ArrayList;

/**
 * Gets the BMI values and their colors to evaluate the weight.
 */



public class BMIColor
{

    /// <summary>
    /// Structure to hold one BMI_Ampel entry
    /// </summary>
    private class AmpelValue
    {
        /**
         * Both limits are inclusive, and each band's maxvalue sits 0.01 below the next band's
         * minvalue.
         */
        public float minvalue;
        public float maxvalue;
        public int red;
        public int green;
        public int blue;
        public int color;

        public void init()
        {

        }
    }

    /**
     * Kept in ascending order of minvalue; getBMIColor depends on that order because it reads the
     * next entry's minvalue as an upper bound.
     */
    private ArrayList<AmpelValue> BMI_ampelvalues = new ArrayList<AmpelValue>();

    /// <summary>
    /// Actual BMI Kind (WHO or DGE)
    /// </summary>
    public short bmiKind;

    /// <summary>
    /// Builds the BMI ranges and their colors for the actual BMI kind.
    /// </summary>
    private void buildAmpelArray()
    {
        BMI_ampelvalues.clear();

        // Defaults kept when no branch below replaces them; for example, DGE for a male keeps 20.0
        // as the lower limit.
        float bmiGreenFrom = 20.0f;
        float bmiGreenTo = 24.0f;

        if (this.bmiKind == Constants.BMI_KIND_WHO)
        {
            //' WHO
            if (Global.so.getAgeOfUser() == 0)  //' when user was not set then take the standard
            {
                bmiGreenFrom = 18.5f;
                bmiGreenTo = 25.0f;
            }
            else if (Global.so.getAgeOfUser() >25) //' older than 25
            {
                if (Global.so.getAgeOfUser() > 25 && Global.so.getAgeOfUser() <= 35) //' .iAgeofUser 25 bis35
                {
                    bmiGreenTo = 25.0f;
                }
                else if (Global.so.getAgeOfUser() > 35 && Global.so.getAgeOfUser() <= 45)
                {
                    bmiGreenFrom = 21.0f;
                    bmiGreenTo = 26.0f;
                }
                else if (Global.so.getAgeOfUser() > 45 && Global.so.getAgeOfUser() <= 55)
                {
                    bmiGreenFrom = 22.0f;
                    bmiGreenTo = 27.0f;
                }
                else if (Global.so.getAgeOfUser() > 55 && Global.so.getAgeOfUser() <= 65)
                {
                    bmiGreenFrom = 23.0f;
                    bmiGreenTo = 28.0f;
                }
                else if (Global.so.getAgeOfUser() > 65)
                {
                    bmiGreenFrom = 24.0f;
                    bmiGreenTo = 29.0f;
                }
                else
                {
                    bmiGreenFrom = 18.5f;
                    bmiGreenTo = 25.0f;
                }
            }
            else //' Standard for Youth
            {
                bmiGreenFrom = 19.0f;
                // bmiGreenTo bleibt !
            }

        }
        else if (this.bmiKind != Constants.BMI_KIND_DGE)
        {
            bmiGreenFrom = 18.5f;
            bmiGreenTo = 25.0f;
        }
        else
        {
            //' DGE
            if (Global.so.pGender == Constants.GENDER_FEMALE)
            {
                bmiGreenFrom = 19.0f;
            }
            else if (Global.so.pGender == Constants.GENDER_MALE) //'Man
            {
                bmiGreenTo = 25.0f;
            }
            else
            {
                bmiGreenFrom = 18.5f;
                bmiGreenTo = 25.0f;
            }
        }

        AmpelValue penValue = new AmpelValue();
        penValue.minvalue = 0.0f;
        // The lower band shares the yellow band's colour. A value inside a 0.01 gap, such as
        // 18.495, counts toward the band below it.
        penValue.maxvalue = bmiGreenFrom-0.01f;
        penValue.red = 255;
        penValue.green = 255;
        penValue.blue = 135;
        penValue.color = Color.rgb(penValue.red, penValue.green, penValue.blue);
        BMI_ampelvalues.add(penValue);

        AmpelValue greenValue = new AmpelValue();
        greenValue.minvalue = bmiGreenFrom;
        greenValue.maxvalue = bmiGreenTo - 0.01f;
        greenValue.red = 90;
        greenValue.green = 176;
        greenValue.blue = 72;
        greenValue.color = Color.rgb(greenValue.red, greenValue.green, greenValue.blue);
        BMI_ampelvalues.add(greenValue);

        AmpelValue yellowValue = new AmpelValue();
        yellowValue.minvalue = bmiGreenTo;
        // The yellow, orange and red limits are the same for every kind; only the low and green
        // bands move.
        yellowValue.maxvalue = 29.99f;
        yellowValue.red = 255;
        yellowValue.green = 255;
        yellowValue.blue = 135;
        yellowValue.color = Color.rgb(yellowValue.red, yellowValue.green, yellowValue.blue);
        BMI_ampelvalues.add(yellowValue);

        AmpelValue orangeValue = new AmpelValue();
        orangeValue.minvalue = 30.0f;
        orangeValue.maxvalue = 39.99f;
        orangeValue.red = 255;
        orangeValue.green = 145;
        orangeValue.blue = 135;
        orangeValue.color = Color.rgb(orangeValue.red, orangeValue.green, orangeValue.blue);
        BMI_ampelvalues.add(orangeValue);

        AmpelValue redValue = new AmpelValue();
        redValue.minvalue =40.0f;
        redValue.maxvalue = 100.00f;
        redValue.red = 255;
        redValue.green = 50;
        redValue.blue = 135;
        redValue.color = Color.rgb(redValue.red, redValue.green, redValue.blue);
        BMI_ampelvalues.add(redValue);
    }


    public BMIColor()
    {
        buildAmpelArray();

    }

    public short getBMIKind()
    {
        return bmiKind;
    }

    public void setBmiKind(short kind)
    {
        // The list is rebuilt only when the kind actually changes.
        if (bmiKind != kind)
        {
            bmiKind = kind;
            buildAmpelArray();
        }
    }


    /**
     * Returns 0, which is fully transparent, when no band matches: below 0 or above 100.
     */
    public int getBMIColor(float fInput)
    {
        int actualColor = 0;

        for (short index = 0; index < BMI_ampelvalues.size(); index++)
        {
            AmpelValue v = BMI_ampelvalues.get(index);
            // The upper bound is the next band's minvalue, or this band's own maxvalue for the
            // last band. Example with green from 18.5 to 24.99 and yellow from 25.0: 25.5 fails
            // both the green maxvalue and the bound of 25.0, so the scan moves on and matches
            // yellow.
            float upper = index + 1 < BMI_ampelvalues.size() ? BMI_ampelvalues.get(index + 1).minvalue : v.maxvalue;
            if (fInput >= v.minvalue && (fInput <= v.maxvalue || fInput < upper))
            {
                // 191 out of 255 makes the colour about 75 percent opaque.
                int alpha = 191;
                actualColor = Color.argb(alpha, v.red, v.green, v.blue);
                break;
            }
        }

        return actualColor;
    }
}
