/*
 * Shows a map page where the user picks a point, then hands that point back as the activity
 * result. onCreateView creates the MapView and calls initMap. initMap gets the map asynchronously,
 * wires the camera listeners and connects a location client. Once it is connected, the device's
 * last fix and any location already held by the parent fragment decide where the camera starts.
 * Each time the camera settles, its center becomes mCurrLocation and is marked with a circle and
 * reverse-geocoded into the address label. onClickedNext returns mCurrLocation under "curloc", and
 * every lifecycle callback below is forwarded to the MapView.
 */
package com.alneza.smartliving.ui.main.deviceset;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.alneza.smartliving.commonui.CommonUI;
import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.BaseFragment;
import com.alneza.smartliving.commonui.fragment.PageFragment;
import com.alneza.smartliving3.R;

import java.util.List;

public class DeviceSetSmartUnlockNewP3Fragment extends PageFragment
{
    private MapView mMvMap;
    private GoogleMap mGoogleMap;
    private GoogleApi mGoogleApi;
    /**
     * Latest device fix from the location client. The current-location button centers on it, and
     * it becomes the starting point when the parent holds no saved location.
     */
    private LatLng mLastLocation;
    /**
     * The chosen point, set only by onConnected and the camera idle listener. onClickedNext
     * refuses to proceed while it is null.
     */
    private LatLng mCurrLocation;

    private FrameLayout mFlCurrLocation;
    private TextView mTvAddress;

    /**
     * Built once in the map-ready callback and reused after that. initMap and the current-location
     * button reconnect it, and onStop disconnects it.
     */
    private GoogleApiClient mGoogleApiClient;

    /**
     * Parent activity and fragment are set straight on fields, while only page index and title go
     * into the arguments bundle through getPageArgs. The parent fragment must be a
     * DeviceSetSmartUnlockNewFragment, since onConnected casts it.
     */
    public static DeviceSetSmartUnlockNewP3Fragment newInstance(BaseActivity baseActivity, BaseFragment parentFragment,
                                                                int pageIndex, String pageTitle)
    {
        DeviceSetSmartUnlockNewP3Fragment f = new DeviceSetSmartUnlockNewP3Fragment();
        f.mParentActivity = baseActivity;
        f.mParentFragment = parentFragment;
        f.setArguments(PageFragment.getPageArgs(pageIndex, pageTitle));
        return f;
    }

    @Override public View onCreateView(LayoutInflater inflater,
                                       ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.device_set_smart_unlock_new_p3, container, false);
        mMvMap = (MapView) v.findViewById(R.id.smart_unlock_new_map);
        // The MapView must receive onCreate with the saved state before initMap calls getMapAsync.
        mMvMap.onCreate(savedInstanceState);

        initMap();

        mTvAddress = (TextView) v.findViewById(R.id.smart_unlock_new_address);

        mFlCurrLocation = (FrameLayout) v.findViewById(R.id.smart_unlock_curr_location);
        mFlCurrLocation.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                // With a known fix the camera jumps there at zoom 16, and the idle listener then
                // makes that point the selection. Without a fix, reconnecting runs onConnected
                // again, which retries getLastLocation.
                if(mLastLocation != null)
                {
                    CameraUpdate update = CameraUpdateFactory.newLatLngZoom(mLastLocation, 16f);
                    mGoogleMap.moveCamera(update);
                }
                else
                {
                    if(mGoogleApiClient != null)
                        mGoogleApiClient.reconnect();
                }
            }
        });
        return v;
    }

    private void initMap()
    {
        // After the first full setup, later calls from onResume and onPageSelected only reconnect
        // the client, so onConnected re-reads the last fix and recenters. The map and its
        // listeners are not set up again.
        if(mGoogleMap != null && mGoogleApiClient != null)
        {
            if (mGoogleApiClient != null)
                mGoogleApiClient.reconnect();
            return;
        }

        // Needs the fragment to be attached, because getActivity() is dereferenced. The map and
        // its listeners are set up on the main thread.
        getActivity().runOnUiThread(new Runnable()
        {
            @Override public void run()
            {
                // Selects the legacy renderer before the map is requested; the null third argument
                // means no renderer callback.
                MapsInitializer.initialize(getActivity(), MapsInitializer.Renderer.LEGACY, null);
                mMvMap.getMapAsync(new OnMapReadyCallback()
                {
                    @Override
                    public void onMapReady(GoogleMap googleMap)
                    {
                        mGoogleMap = googleMap;
                        mGoogleMap.getUiSettings().setMyLocationButtonEnabled(false);
                        // Shows the my-location layer while the built-in button stays hidden, with
                        // the FrameLayout click handler taking its role. The Maps library requires
                        // location permission to be granted at this point.
                        mGoogleMap.setMyLocationEnabled(true);
                        mGoogleMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener()
                        {
                            @Override public void onCameraMoveStarted(int reason)
                            {
                                // Removing the circle as soon as the camera starts moving keeps it
                                // from lingering at the old center; the idle listener draws a new
                                // one.
                                if(mGoogleMap != null)
                                    mGoogleMap.clear();
                            }
                        });

                        mGoogleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener()
                        {
                            @Override public void onCameraIdle()
                            {
                                if(mGoogleMap != null)
                                {
                                    CameraPosition cp = mGoogleMap.getCameraPosition();
                                    // The camera center is the selection, so panning the map is
                                    // how the user picks a point. After the animateCamera in
                                    // onConnected finishes, this fires again with that same
                                    // target.
                                    mCurrLocation = cp.target;
                                    setAddressText(mCurrLocation);
                                }
                            }
                        });

                        Criteria criteria = new Criteria();
                        criteria.setPowerRequirement(Criteria.POWER_HIGH);
                        criteria.setAccuracy(Criteria.ACCURACY_FINE);
                        criteria.setSpeedRequired(true);
                        criteria.setAltitudeRequired(false);
                        criteria.setBearingRequired(false);
                        criteria.setCostAllowed(false);

                        // GMS API 초기화.
                        if(mGoogleApiClient == null)
                        {
                            // The connection callbacks are fields initialized with the fragment,
                            // so they already exist here. connect() is asynchronous and ends in
                            // onConnected or onConnectionFailed.
                            mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                                    .addConnectionCallbacks(mCbGoogleApiConnection)
                                    .addOnConnectionFailedListener(mCbGoogleApiConnectionFailed)
                                    .addApi(LocationServices.API)
                                    .build();
                            mGoogleApiClient.connect();
                        }
                    }
                });
            }
        });
    }

    GoogleApiClient.ConnectionCallbacks mCbGoogleApiConnection = new GoogleApiClient.ConnectionCallbacks()
    {
        @Override public void onConnected(Bundle bundle)
        {
            printError("ViewPager", "mCbGoogleApiConnection onConnected");

            // Posted to the main thread because it touches the map and the address label. The log
            // call after it can therefore print before this block has run.
            getActivity().runOnUiThread(new Runnable()
            {
                @Override public void run()
                {
                    // Returns the cached fix, or null when the device has none; on null,
                    // mLastLocation keeps its previous value.
                    Location loc = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                    if (loc != null)
                    {
                        double lat = loc.getLatitude();
                        double lng = loc.getLongitude();
                        mLastLocation = new LatLng(lat, lng);
                    }

                    // A location already held by the parent wins over the device fix. For example,
                    // saved (10.0, 20.0) and fix (11.0, 21.0) start the camera at (10.0, 20.0),
                    // while the button still goes to (11.0, 21.0).
                    if(((DeviceSetSmartUnlockNewFragment) mParentFragment).mSavedLoc != null)
                        mCurrLocation = ((DeviceSetSmartUnlockNewFragment) mParentFragment).mSavedLoc;
                    else
                        mCurrLocation = mLastLocation;

                    // When both sources are null, nothing is drawn and the camera is not moved
                    // here.
                    if(mCurrLocation != null)
                    {
                        setAddressText(mCurrLocation);
                        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(mCurrLocation, 16f);
                        // The animation ends in a camera idle event, which sets mCurrLocation from
                        // the target again and redraws the circle.
                        mGoogleMap.animateCamera(update);
                    }
                }
            });

            printError("ViewPager", "mCbGoogleApiConnection Done Execute");
        }

        @Override public void onConnectionSuspended(int i)
        {
            printError("ViewPager", "mCbGoogleApiConnection onConnectionSuspended");
        }
    };

    /**
     * Failures are only logged. mGoogleApiClient stays set, so later initMap calls and the button
     * reconnect on it.
     */
    GoogleApiClient.OnConnectionFailedListener mCbGoogleApiConnectionFailed = new GoogleApiClient.OnConnectionFailedListener()
    {
        @Override public void onConnectionFailed(ConnectionResult connectionResult)
        {
            printError("ViewPager", "mCbGoogleApiConnectionFailed");
        }
    };


    /**
     * Clears every overlay first, so at most one circle is on the map. The radius is in meters,
     * marking 200 m around the point.
     */
    private void drawCircle(LatLng loc)
    {
        CircleOptions options = new CircleOptions();
        options.center(loc);
        options.radius(200);
        options.strokeColor(0xFF00B8D6);
        options.fillColor(0x1000B8D6);
        options.strokeWidth(8);

        mGoogleMap.clear();
        mGoogleMap.addCircle(options);
    }

    @Override public void onSaveInstanceState(Bundle outState)
    {
        // The fragment state and the MapView state share one bundle, which onCreateView hands back
        // to mMvMap.onCreate.
        super.onSaveInstanceState(outState);

        if(mMvMap != null)
            mMvMap.onSaveInstanceState(outState);
    }

    @Override public void onResume()
    {
        super.onResume();
        // initMap runs before the MapView resumes. On later resumes it only reconnects the client
        // that onStop disconnected.
        initMap();

        if(mMvMap != null)
            mMvMap.onResume();
    }

    @Override public void onPause()
    {
        super.onPause();

        if(mMvMap != null)
            mMvMap.onPause();
    }

    @Override public void onLowMemory()
    {
        super.onLowMemory();

        if(mMvMap != null)
            mMvMap.onLowMemory();
    }

    @Override public void onStart()
    {
        super.onStart();

        if(mMvMap != null)
            mMvMap.onStart();
    }

    @Override public void onStop()
    {
        // onResume reconnects the client through initMap.
        if(mGoogleApiClient != null)
            mGoogleApiClient.disconnect();

        if(mMvMap != null)
            mMvMap.onStop();

        super.onStop();
    }

    @Override public void onDestroyView()
    {
        // The MapView belongs to this view hierarchy, so it is destroyed together with it.
        if(mMvMap != null)
            mMvMap.onDestroy();

        super.onDestroyView();
    }

    /**
     * The circle is drawn before the lookup, so it appears even when geocoding fails. Only the
     * first result's first address line is shown; an empty result or any exception leaves the
     * label's previous text.
     */
    private void setAddressText(LatLng loc)
    {
        try
        {
            drawCircle(loc);
            Geocoder geocoder = new Geocoder(getContext());
            List<Address> addresses = geocoder.getFromLocation(loc.latitude, loc.longitude, 1);
            if (addresses != null && addresses.size() > 0)
            {
                Address address = addresses.get(0);
                String addressText = address.getAddressLine(0);
                mTvAddress.setText(addressText);
            }
        }
        catch (Exception e)
        {
            // address lookup is best effort
        }
    }

    @Override public void onPageSelected(int position)
    {
        super.onPageSelected(position);
        // Each time this page is shown, map setup or a client reconnect runs again.
        initMap();
    }

    @Override public boolean onClickedNext()
    {
        // Returning false keeps the flow on this page, and the toast explains why.
        if(mCurrLocation == null)
        {
            CommonUI.showToast(mParentActivity, R.string.location_service_not_available);
            return false;
        }

        try
        {
            // The point goes back in the activity's own launch intent as a Parcelable LatLng under
            // "curloc", with RESULT_OK set before finish().
            Intent intent = mParentActivity.getIntent();
            intent.putExtra("curloc", mCurrLocation);
            mParentActivity.setResult(Activity.RESULT_OK, intent);
            mParentActivity.finish();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Returns true even when the result step threw, because the exception is only printed.
        return true;
    }
}
