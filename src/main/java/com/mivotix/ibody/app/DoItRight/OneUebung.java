package com.mivotix.ibody.app.DoItRight;

/**
 * One exercise of the catalog in AllUebungen: text is the asset name under uebungstexte/ without
 * ".txt", videofilename the video's name without ".mp4".
 */
public class OneUebung {
	public int idNo;
	public String group;
	public String title;
	public String text;
	public String videofilename;
	public int viewHeight;
	public boolean showInLiteVersion;
}
