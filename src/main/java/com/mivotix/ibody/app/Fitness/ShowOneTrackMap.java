/*
 * Shows the track of one fitness entry on a Google map. onCreate checks Play services, adds a
 * MapFragment and asks for the map. onMapReady keeps the map and registers for the load event.
 * onMapLoaded then draws the route from the entry in the static field of and fits the camera to
 * it. The entry must be placed in of before this activity starts.
 */
package com.mivotix.ibody.app.Fitness;

import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.mivotix.ibody.app.R;

import java.util.List;

public class ShowOneTrackMap extends FragmentActivity implements
		OnMapReadyCallback, GoogleMap.OnMapLoadedCallback {

	/**
	 * Shared static input, read only in onMapLoaded; a null here fails there.
	 */
	public static OneFitness of;
	private MapFragment map;
	private GoogleMap gMap;
	private Polyline plRoute;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_one_track_map);

		// The result is not used: map setup continues even when services are missing, after any
		// error dialog has been shown.
		servicesConnected();

		// Initialize GoogleMap
		gMap = null;

		// Get a handle to the Map Fragment
		map = MapFragment.newInstance();

		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.add(R.id.map, map);
		ft.commit();
		
		// The map arrives later through onMapReady on this activity.
		map.getMapAsync(this);

	}

	private boolean servicesConnected() {
		// Check that Google Play services is available
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		// If Google Play services is available
		if (ConnectionResult.SUCCESS == resultCode) {
			return true;
		} else {
			// Uses request code 0, so a result from this dialog lands in the unknown-code branch
			// of onActivityResult.
			Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(
					resultCode, this, 0);
			if (errorDialog != null) {
				ErrorDialogFragment errorFragment = new ErrorDialogFragment();
				errorFragment.setDialog(errorDialog);
				errorFragment.show(getSupportFragmentManager(), "ibody");
			}
		}
		return false;
	}

	/*
	 * Handle results returned to the FragmentActivity by Google Play services
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Decide what to do based on the original request code
		switch (requestCode) {
		// Matches the request code used by showErrorDialog.
		case 1000:
			switch (resultCode) {
			case Activity.RESULT_OK:
				Log.d("ibody", "resolved");
				break;
			default:
				Log.d("ibody", "no_resolution");
				break;
			}
			break;
		default:
			/*
			 * Report that this Activity received an unknown requestCode
			 */
			Log.d("ibody","unknown_activity_request_code" + Integer.toString(requestCode));
			break;
		}
	}

	private void showErrorDialog(int errorCode) {
		Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(errorCode,
				this, 1000);
		if (errorDialog != null)
		{
			ErrorDialogFragment errorFragment = new ErrorDialogFragment();
			errorFragment.setDialog(errorDialog);
			errorFragment.show(getSupportFragmentManager(), "app");
		}
	}

	/**
	 * Wraps the Play services dialog so the support fragment manager can show it.
	 */
	public static class ErrorDialogFragment extends DialogFragment {
		private Dialog mDialog;

		public ErrorDialogFragment() {
			super();
			mDialog = null;
		}

		public void setDialog(Dialog dialog) {
			mDialog = dialog;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// A fragment restored after a rotation has no dialog; onCreate checks the services
			// again and shows a new one if needed.
			if (mDialog == null) {
				setShowsDialog(false);
				dismiss();
			}
			return mDialog;
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		gMap = googleMap;
		gMap.setMyLocationEnabled(true);
		// Drawing waits for the load event because a bounds camera update needs the map to have
		// been laid out.
		gMap.setOnMapLoadedCallback(this);
	}

	@Override
	public void onMapLoaded() {
		List<LatLng> gotPoints = of.getKMLAsRoutePoints();

		// An empty route skips everything, since LatLngBounds.Builder.build throws when no point
		// was included.
		if (gotPoints.size() > 0) {

			plRoute = gMap.addPolyline(new PolylineOptions().width(8)
					.color(getResources().getColor(R.color.textcolor_red))
					.geodesic(true).zIndex(1));

			plRoute.setPoints(gotPoints);
					
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			for (LatLng pos : gotPoints)
				if (pos != null)
					builder.include(pos);
			LatLngBounds bounds = builder.build();
			// Adds padding of 10 pixels on every side around the route.
			gMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 10));

		}
	}
}
