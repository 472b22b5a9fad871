/*
 * Builds a scrollable detail screen whose content depends on two static selectors, set before
 * launch, naming a group and subgroup. onCreate measures a background image to size video tiles,
 * then chooses one builder: fixed instruction texts from assets, a web page, or a card per
 * exercise taken from the group's list or the saved favorites. All builders append views to the
 * shared container ll, and every video tile routes clicks to showVideoPlayer, which opens
 * VideoPlayer unless the lite-version check blocks it.
 */
package com.mivotix.ibody.app.DoItRight;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivotix.ibody.app.Constants;
import com.mivotix.ibody.app.Global;
import com.mivotix.ibody.app.R;
import com.mivotix.ibody.app.VideoPlayer;
import com.mivotix.ibody.app.helpers.Functions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class DoitsSubActivity extends Activity{
	
	/**
	 * Read in onCreate with equals, so it must be assigned before the activity starts or onCreate
	 * throws a NullPointerException.
	 */
	public static String actDoitGroup;
	public static String actDoitSubGroup;
	
	/**
	 * Container every builder appends to; it is assigned in onCreate before any builder runs.
	 */
	public LinearLayout ll;
	
	/**
	 * Tile size for every video button, computed once in onCreate and reused by createVideoButton.
	 */
	private float wVideo;
    private float hVideo;
    
	//Activity
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		setContentView(R.layout.doitright_sub);
		
		//Init Orientation
		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
		
		//Init Title
		setTitle(R.string.Doit);
				
		//Init Components
		ll = (LinearLayout) findViewById(R.id.llContent);
		
		ImageView iv = (ImageView) findViewById(R.id.ivBackground);
		// A measure spec of 0 is UNSPECIFIED, so the measured width is the image's own desired
		// width rather than a layout-constrained one.
		iv.measure(0, 0);
		wVideo = iv.getMeasuredWidth();
		// Keeps a 320:160 ratio, so the height is half the width: a measured width of 640 gives a
		// tile of 640 by 320.
		hVideo = (wVideo/320)*160;
		
		//Init ActivityContent
		if(actDoitGroup.equals(getString(R.string.Basics)) && actDoitSubGroup.equals(getString(R.string.AnleitungRichtigeTechnik)))
			CreateAnleitungTechnik();	
		if(actDoitGroup.equals(getString(R.string.Basics)) && actDoitSubGroup.equals(getString(R.string.Kleidung)))
			CreateAnleitungKleidung();	
		if(actDoitGroup.equals(getString(R.string.Basics)) && actDoitSubGroup.equals(getString(R.string.ErnaehrungUndGesundheit)))
			CreateAnleitungErnaehrung();	
		if(actDoitGroup.equals(getString(R.string.Basics)) && actDoitSubGroup.equals(getString(R.string.Trainingsplaene)))
			CreateAnleitungTrainingsplaene();
		
		//UEbungen
		if(actDoitGroup.equals(getString(R.string.Uebungen)))
			CreateUebung(actDoitSubGroup);
		
		//Favoriten
		if(actDoitGroup.equals(getString(R.string.Favoriten)))
			CreateFavoriten();
		
    }
    
    /**
     * Takes a View, so it is a click handler and not an override of Activity.onBackPressed(); it
     * tints the back button grey as feedback before closing this screen.
     */
    public void onBackPressed(View view){
    	ImageView iv = (ImageView) findViewById(R.id.ivBackButton);
    	iv.setBackgroundColor(getResources().getColor(R.color.textcolor_grey));
    	
    	//Zur Uebersicht der Kategorien
    	DoitsSubActivity.this.finish();
    }
    
    
    //"Basics"
    private void CreateAnleitungTechnik(){
    	TextView tv1 = createTextViewWithFile("Anleitung_01.txt");
    	ll.addView(tv1);
    	
    	TextView tv2 = createTextViewWithFile("Anleitung_02.txt");
    	ll.addView(tv2);
    	
    	// The tag passed here is the exercise id that showVideoPlayer later looks up.
    	ll.addView(createVideoButton("Locker Laufen", Constants.vt_lockeres_laufen));
    	
    	TextView tv3 = createTextViewWithFile("Anleitung_03.txt"); 	
    	ll.addView(tv3);
    	
    	TextView tv4 = createTextViewWithFile("Anleitung_04.txt");
    	
    	String szText;
    	// The user's stored body height in centimetres fills the [height] placeholder of the
    	// loaded text.
    	String szHeight = String.format("%d", Global.so.pHeightInCm);
    	// The placeholders are replaced in the plain text taken from the view, so any HTML styling
    	// Html.fromHtml applied to tv4 is not kept after setText.
    	szText = tv4.getText().toString();
    	
    	// Two thirds of the height, truncated by the int cast: 180 cm gives 180/3*2 = 120, and 175
    	// cm gives 116.66, shown as 116.
    	String szResult = String.format("%d", (int)((Global.so.pHeightInCm/3.0f)*2.0f));
    	szText = szText.replace("[height]", szHeight);
    	szText = szText.replace("[result]", szResult);
    	tv4.setText(szText);
    	
    	tv4.setGravity(Gravity.CENTER_HORIZONTAL);
    	ll.addView(tv4);
    	
    	TextView tv5 = createTextViewWithFile("Anleitung_05.txt"); 	
    	ll.addView(tv5);
    	
    	ll.addView(createVideoButton("Richtige Technik", Constants.vt_richtige_technik));
    	
    	// Empty TextView used only as vertical spacing between the two video tiles.
    	TextView tvBlank = new TextView(getApplicationContext());
    	ll.addView(tvBlank);
    	
    	ll.addView(createVideoButton("Falsche Technik", Constants.vt_falsche_technik));    	
    }
    
    private void CreateAnleitungKleidung(){
    	TextView tv1 = createTextViewWithFile("Kleidung_01.txt");
    	ll.addView(tv1);
    	
    	TextView tv2 = createTextViewWithFile("Kleidung_02.txt");
    	ll.addView(tv2);
    }
    
    private void CreateAnleitungErnaehrung(){
    	TextView tv1 = createTextViewWithFile("Ernaehrung_01.txt");
    	ll.addView(tv1);
    }
    
    private void CreateAnleitungTrainingsplaene(){
    	WebView wv = createWebViewWithFile("Trainingsplaene_01.txt");
    	ll.addView(wv);
    }
    
    
    //"Uebungen"
    private void CreateUebung(String szGroup){
    	// The group name doubles as the key for the exercise list, so the subgroup string chosen
    	// on the previous screen must match a group known to Global.au.
    	ArrayList<OneUebung> arruebung = Global.au.getUebungenWithGroupName(szGroup);
    	createUebungsViewWithArray(arruebung);
    }
    
    
    //"Favoriten"
    private void CreateFavoriten(){
    	ArrayList<OneUebung> arruebung = Global.so.getFavoritenAsArray();
    	createUebungsViewWithArray(arruebung);
    }
    
    
    //Helper
    private void createUebungsViewWithArray(ArrayList<OneUebung> parruebung){
    
    	// Builds one card per exercise in list order; an empty list adds only the final bottom
    	// spacer.
    	for(int i=0; i<parruebung.size();i++){
    		// Declared final because the favourite click listener below captures it.
    		final OneUebung uebung = parruebung.get(i);
    		
    		//Top Blank	
    		TextView tvBlank = new TextView(getApplicationContext());
        	tvBlank.setBackgroundColor(getResources().getColor(R.color.textcolor_transparent));
        	tvBlank.setMinHeight((int)Functions.getFloatInDP(10.0f, getResources()));
        	ll.addView(tvBlank);
        	
        	//RelativeLayout
        	RelativeLayout rl = new RelativeLayout(getApplicationContext());
        	rl.setBackgroundColor(getResources().getColor(R.color.textcolor_system_30percent));
        	
    		//Title
        	TextView tvHeader = new TextView(getApplicationContext());
        	tvHeader.setText(uebung.title);
        	tvHeader.setTextColor(getResources().getColor(R.color.textcolor_white));
        	tvHeader.setPadding(15, 5, 10, 5);
        	tvHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        	tvHeader.setGravity(Gravity.CENTER_VERTICAL);
        	// The same id is given to the header of every card; RelativeLayout resolves BELOW
        	// rules among its own children, so each card's video tile still lines up under its own
        	// title.
        	tvHeader.setId(R.id.tvDoitTitle);
        	RelativeLayout.LayoutParams rlparamHeader = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, (int)Functions.getFloatInDP(40.0f, getResources()));
        	rlparamHeader.addRule(RelativeLayout.ALIGN_PARENT_TOP);	
        	rlparamHeader.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        	rl.addView(tvHeader, rlparamHeader);
		
        	
        	//Favoritenknopf
        	final ImageButton favoriteButton = new ImageButton(getApplicationContext());
        	// Sets the star icon from the favourite state at build time; the click handler
        	// re-reads the state after toggling so the icon always shows the stored value.
        	if(Global.so.isIDFavoritUebung(uebung.idNo))
        		favoriteButton.setImageDrawable(getResources().getDrawable(R.drawable.favoriten_yes));
        	else
        		favoriteButton.setImageDrawable(getResources().getDrawable(R.drawable.favoriten_no));
        		
        	favoriteButton.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				// Toggles the stored favourite flag; on the favourites screen the card stays
    				// visible until the list is rebuilt, even when it is unmarked.
    				Global.so.switchIDFavoritUebung(uebung.idNo);
    				
    				if(Global.so.isIDFavoritUebung(uebung.idNo))
		        		favoriteButton.setImageDrawable(getResources().getDrawable(R.drawable.favoriten_yes));
		        	else
		        		favoriteButton.setImageDrawable(getResources().getDrawable(R.drawable.favoriten_no));
    			
    			}
        	});
        	favoriteButton.setBackgroundColor(getResources().getColor(R.color.textcolor_transparent));
        	favoriteButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
        	
        	RelativeLayout.LayoutParams rlparamFav = new RelativeLayout.LayoutParams((int)Functions.getFloatInDP(40.0f, getResources()), (int)Functions.getFloatInDP(40.0f, getResources()));
        	rlparamFav.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        	rlparamFav.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        	rl.addView(favoriteButton, rlparamFav);
        	
        	
        	//Video        	
    		RelativeLayout videoButton = createVideoButton(uebung.title, uebung.idNo);
    		videoButton.setId(R.id.btnDoItRight);
        			
        	RelativeLayout.LayoutParams rlparam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);	
        	rlparam.addRule(RelativeLayout.BELOW,  R.id.tvDoitTitle);
        	rl.addView(videoButton, rlparam);
    	
        	//Text
        	TextView tvText = new TextView(getApplicationContext());
        	// The exercise's text field names an asset under uebungstexte/ with .txt appended; a
        	// missing file yields an empty string and an empty text view.
        	tvText.setText(Html.fromHtml(getUebungstext(uebung.text+".txt")));
        	tvText.setTextColor(getResources().getColor(R.color.textcolor_white));
        	tvText.setPadding(15, 5, 10, 5);
        	tvText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        	
        	RelativeLayout.LayoutParams rlparamText = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);	
        	rlparamText.addRule(RelativeLayout.ALIGN_PARENT_LEFT);	
        	rlparamText.addRule(RelativeLayout.BELOW,  R.id.btnDoItRight);
        	rl.addView(tvText, rlparamText);
        	
        	//Bottom Blank
        	TextView tvBlank2 = new TextView(getApplicationContext());
        	tvBlank2.setBackgroundColor(getResources().getColor(R.color.textcolor_transparent));
        	tvBlank2.setMinHeight((int)Functions.getFloatInDP(15.0f, getResources()));
        	// Has no layout rules, so it sits at the card's top-left; only its minimum height adds
        	// to the card.
        	rl.addView(tvBlank2);
    	
        	//Einfügen in Hauptcontainer
        	ll.addView(rl);	
    	}
    	
    	//Bottom Blank
    	TextView tvBottomBlank = new TextView(getApplicationContext());
    	tvBottomBlank.setBackgroundColor(getResources().getColor(R.color.textcolor_transparent));
    	tvBottomBlank.setMinHeight((int)Functions.getFloatInDP(15.0f, getResources()));
    	ll.addView(tvBottomBlank);
    }   
    
    /**
     * Reads a whole asset into a string; if opening fails the result is "", and if reading fails
     * partway the bytes read so far are still returned.
     */
    private String getUebungstext(String parszFilename){
    	String szReturn = "";
    	
    	try {
	    	AssetManager assetManager = getApplicationContext().getAssets();
			InputStream in = assetManager.open("uebungstexte/"+parszFilename);
			
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			int i;
			try {
				i = in.read();
				// Copies one byte at a time until read returns -1 at end of stream.
				while (i != -1){
					result.write(i);
					i = in.read();
				}
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
				
			// ByteArrayOutputStream.toString() decodes with the platform default charset.
			szReturn = result.toString();	
			
    	} catch (IOException e2) {
    		e2.printStackTrace();
    	}
    	
    	return szReturn;
    }
    
    /**
     * Same read loop as getUebungstext, but renders the text as HTML; if the asset cannot be
     * opened the view is returned with no text, colour or padding.
     */
    private TextView createTextViewWithFile(String parszFile){
    	TextView tv = new TextView(getApplicationContext());
    	
    	try {
	    	AssetManager assetManager = getApplicationContext().getAssets();
			InputStream in = assetManager.open("uebungstexte/"+parszFile);
			
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			int i;
			try {
				i = in.read();
				while (i != -1){
					result.write(i);
					i = in.read();
				}
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
				
			tv.setText(Html.fromHtml(result.toString()));
			tv.setTextColor(getResources().getColor(R.color.textcolor_white));
			tv.setPadding(5, 5, 5, 5);
			
    	} catch (IOException e2) {
    		e2.printStackTrace();
    	}
    	
		return tv;
    }
	
    /**
     * Loads an asset as an HTML page; the prepended meta tag declares UTF-8 so the page matches
     * the encoding passed to loadDataWithBaseURL.
     */
    private WebView createWebViewWithFile(String parszFile){
    	WebView wv = new WebView(getApplicationContext());
    	
    	try {
	    	AssetManager assetManager = getApplicationContext().getAssets();
			InputStream in = assetManager.open("uebungstexte/"+parszFile);
			
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			int i;
			try {
				i = in.read();
				while (i != -1){
					result.write(i);
					i = in.read();
				}
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
				
			String szText = result.toString();		
			wv.loadDataWithBaseURL("fake://fake.de", "<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" /> "+szText, "text/html", "UTF-8", null);
			
			// Transparent so the activity background shows through the page.
			wv.setBackgroundColor(getResources().getColor(R.color.textcolor_transparent));
			wv.setPadding(5, 5, 5, 5);
			
    	} catch (IOException e2) {
    		e2.printStackTrace();
    	}
    	
		return wv;
    }
    
    /**
     * Stacks a placeholder image, a caption and a play button of the same size; with no
     * positioning rules they overlap at the top-left, and the button, added last, is drawn on top
     * and receives the clicks.
     */
    private RelativeLayout createVideoButton(String pszText, final int nTag){
    	RelativeLayout rl = new RelativeLayout(getApplicationContext()); 
    	
    	ImageView iv = new ImageView(getApplicationContext());
    	iv.setImageDrawable(getResources().getDrawable(R.drawable.dummy_img_video));
		// One params object sized wVideo by hVideo is shared by all three children, so they always
		// cover the same area.
		LinearLayout.LayoutParams llparamIV = new LinearLayout.LayoutParams((int)(wVideo), (int)hVideo);
		iv.setLayoutParams(llparamIV);
		iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		rl.addView(iv);
		
		//Text
		TextView tv = new TextView(getApplicationContext());
		tv.setText(pszText);
		tv.setLayoutParams(llparamIV);
		tv.setTextColor(getResources().getColor(R.color.textcolor_white));
		tv.setBackgroundColor(getResources().getColor(R.color.textcolor_transparent));
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		tv.setGravity(Gravity.CENTER);
		rl.addView(tv);
		
		//Button
		ImageButton ib = new ImageButton(getApplicationContext());
		ib.setImageDrawable(getResources().getDrawable(R.drawable.video_play));
		ib.setLayoutParams(llparamIV);
		ib.setBackgroundColor(getResources().getColor(R.color.textcolor_transparent));
		ib.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Global.au.getUebungWithID(nTag);
				showVideoPlayer(nTag);
			}
		});
		rl.addView(ib);
    	
    	rl.setGravity(Gravity.CENTER_HORIZONTAL);
    	
    	return rl;
    }
    
	public void showVideoPlayer(int pnID){
    	// Looks up the exercise by id and uses its videofilename field, to which .mp4 is appended
    	// for VideoPlayer.
    	OneUebung ou = Global.au.getUebungWithID(pnID);
    	String sz = ou.videofilename;
    	
    	try {
    		// Blocks the video only when the app is the lite version and the exercise is not
    		// flagged for it; in the full version every video opens.
    		if(!ou.showInLiteVersion && Global.isLiteVersion)
    			Functions.alert(this, getString(R.string.VideoInLiteVersionNotAvailable));
    		else{

    			Intent intent = new Intent(this, VideoPlayer.class);   			    			
    			intent.putExtra("VIDEO_NAME", sz+".mp4");
    			startActivity(intent);
    		}
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
}
