/*
 * Shows a contact screen with a map: the map child fragment loads asynchronously and calls
 * onMapReady. That method switches to satellite view, animates the camera to a fixed coordinate
 * over 3 seconds, then adds a titled marker with its info window 3 seconds after the animation
 * ends. If the animation is cancelled, the camera jumps to the same target and no marker is added.
 */
package com.calsator.catapp.fragments;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calsator.catapp.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.Locale;

public class ContactFragment extends Fragment implements OnMapReadyCallback {


    private static final String TAG = "ContactFragment";

    /**
     * Fixed camera at zoom 18, bearing 300 degrees and tilt 50 degrees, on the same target that
     * onMapReady animates to.
     */
    public final static CameraPosition CAT_SL =
            new CameraPosition.Builder().target(new LatLng(41.558411,2.179203))
                    .zoom(18).bearing(300).tilt(50).build();

    private GoogleMap mMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_contact, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //Init Google Maps fragment
        setRetainInstance(true);
        setHasOptionsMenu(true);
        SupportMapFragment mapFragment =
                (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map_cat);
        // Needs the map_cat fragment from the inflated layout; onMapReady runs once the map is
        // loaded.
        mapFragment.getMapAsync(this);

    }



    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);

        Geocoder gc = new Geocoder(getActivity(), Locale.getDefault());
        try {
            gc.getFromLocationName(getString(R.string.company), 5);
        } catch (IOException e) {
            e.printStackTrace();
        }


        LatLng CAT_LatLng = new LatLng(41.558411,2.179203);
        // Marker latitude is 0.0002 degrees less than the camera target, at the same longitude, so
        // the pin sits just south of the center.
        LatLng CAT_Marker = new LatLng(41.558211,2.179203);



        final MarkerOptions markerOptions = new MarkerOptions()
                .position(CAT_Marker)
                .title(getString(R.string.company))
                .snippet(getString(R.string.slogan_cat))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_marker));

        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(CAT_LatLng, 18f), 3000, new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {
                // Handler() binds to the looper of the thread running the callback, so the delayed
                // marker is added on that same thread.
                final Handler handler = new Handler();

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // showInfoWindow opens the title and slogan bubble without waiting for a
                        // tap.
                        mMap.addMarker(markerOptions).showInfoWindow();
                    }
                }, 3000);
            }

            @Override
            public void onCancel() {
               // If the animation is interrupted, the camera jumps to the target without
               // animation; no marker is added in this path.
               if (mMap != null)
                   mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(CAT_LatLng, 18f));
            }
        });


    }


    /**
     * Draws the drawable at its intrinsic size onto an ARGB_8888 bitmap through a Canvas and wraps
     * that bitmap as a map marker icon.
     */
    private BitmapDescriptor getMarkerIconFromDrawable(Drawable drawable) {
        Canvas canvas = new Canvas();
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }


}
