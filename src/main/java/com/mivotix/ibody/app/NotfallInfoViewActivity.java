/*
 * Shows the latitude and longitude passed as the string extras "LAT" and "LON" in two text views,
 * puts a placeholder in both when neither arrives, and closes when the back image is tapped.
 */
package com.mivotix.ibody.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class NotfallInfoViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notfall_info_view);

        // This path calls finish() on its own, without the slide transition that
        // onBackPressed(View) applies.
        ImageView btnBack=(ImageView)findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView tvLat = (TextView)findViewById(R.id.tvLat);
        TextView tvLon = (TextView)findViewById(R.id.tvLon);

        Bundle b = getIntent().getExtras();
        if (b!=null) {
            tvLat.setText(b.getString("LAT"));
            tvLon.setText(b.getString("LON"));
        }
        // Fall back to a placeholder when no position was passed
        if (tvLat.getText().length()+tvLon.getText().length()==0) {
            // Because the two lengths are summed, a LAT of "52.5" with no LON skips this branch
            // and leaves the longitude view blank.
            tvLat.setText("nicht ermittelbar");
            tvLon.setText("nicht ermittelbar");

        }
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    /**
     * Because it takes a View, the system back key does not call this overload; it runs the normal
     * back handling and then sets the right-slide animations.
     */
    public void onBackPressed(View v) {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

}
