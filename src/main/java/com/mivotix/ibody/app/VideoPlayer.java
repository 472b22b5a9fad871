/*
 * Plays the video named by the VIDEO_NAME extra and closes the activity when playback completes.
 * If the expansion zip opens, the video is read from it through the content URI served by the
 * nested APEZProvider subclass. Otherwise, and always on one manufacturer's devices, it streams
 * over HTTPS with a progress dialog that onPrepared dismisses. The playback position is kept
 * across recreation through the instance-state bundle.
 */
package com.mivotix.ibody.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.android.vending.expansion.zipfile.APEZProvider;
import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.IOException;

public class VideoPlayer extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener
{
    private VideoView mVV;

    /**
     * Its authority must equal the string returned by EHZipUriProvider.getAuthority, so URIs built
     * from it resolve to that provider.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.attrac.nordicwalking.EHZipUriProvider");
    ProgressDialog progDialog;

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.videoplayer);

        mVV = (VideoView)findViewById(R.id.myvideoview);

        progDialog = new ProgressDialog(this);

        Bundle extras = getIntent().getExtras();
        String VideoTitle = "";

        if (extras != null) {
            VideoTitle = extras.getString("VIDEO_NAME");
        }
        ZipResourceFile expansionFile = null;
        try {
            // An IOException or NullPointerException leaves expansionFile null, which selects the
            // network path.
            expansionFile = APKExpansionSupport.getAPKExpansionZipFile(getApplicationContext(), Global.expMainFileNumber, Global.expPatchFileNumber);
        } catch (IOException e) {
        }
        catch (NullPointerException e){
        }

        boolean bVideosInObb = false;
        if (expansionFile != null) { bVideosInObb = true; }

        // This manufacturer check overrides a successful zip open and always forces the network
        // path.
        if (Build.MANUFACTURER.toUpperCase().equals("HUAWEI")) {
            bVideosInObb = false;
        }

        if (bVideosInObb == false) {
            // On the expansion path, the unshown dialog created above stays in progDialog, so
            // onPrepared's isShowing test is false and nothing is dismissed.
            progDialog = ProgressDialog.show(this, "Bitte warten...", "Video wird geladen...", true);
        }

        mVV.setOnCompletionListener(this);
        mVV.setOnPreparedListener(this) ;

        MediaController mc  = new MediaController(this) ;
        mVV.setMediaController(mc);

        if (bVideosInObb == false) {
            mVV.setVideoURI(Uri.parse(String.format("https://vendor.example/powrx/nw/%s", VideoTitle)));
        }
        else {
            Uri ud = Uri.parse(CONTENT_URI + "/" + VideoTitle);
            mVV.setVideoURI(ud);
        }

        mVV.setVisibility(View.VISIBLE);
        mVV.start();
    }

    protected void onSaveInstanceState (Bundle outState) {
        // The position is saved in milliseconds and restored with seekTo in
        // onRestoreInstanceState.
        outState.putInt("position", mVV.getCurrentPosition());
        mVV.pause();
        super.onSaveInstanceState(outState);
    }

    protected void onRestoreInstanceState (Bundle savedInstanceState) {
        int pos = savedInstanceState.getInt("position");
        mVV.seekTo(pos);
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void stopPlaying() {
        mVV.stopPlayback();
        this.finish();
    }

    public static class EHZipUriProvider extends APEZProvider {

        @Override
        public int getMainFileVersion() {
            return Global.expMainFileNumber;
        }

        @Override
        public String getAuthority() {
            return "com.attrac.nordicwalking.EHZipUriProvider";
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        this.finish();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.setLooping(false);

        if (progDialog.isShowing()) { progDialog.dismiss(); }

    }

    @Override
    protected void onDestroy() {
        if (progDialog != null && progDialog.isShowing()) { progDialog.dismiss(); }
        super.onDestroy();
    }

}
