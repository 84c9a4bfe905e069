/*
 * Shows a map page where the user picks a point and returns it as the activity result, taking the
 * device position from the map's own my-location layer. initMap gets the map once, asynchronously,
 * and installs listeners. Location changes keep mLastLocation current; on the first usable fix
 * they choose the start point, preferring a location held by the parent fragment, and animate
 * there. Camera idle makes the camera center mCurrLocation and reverse-geocodes it into the
 * address label with a circle. A successful sign-in result also calls initMap, and onClickedNext
 * returns mCurrLocation under "curloc".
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

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.alneza.smartliving.commonui.CommonUI;
import com.alneza.smartliving.commonui.activity.BaseActivity;
import com.alneza.smartliving.commonui.fragment.BaseFragment;
import com.alneza.smartliving.commonui.fragment.PageFragment;
import com.alneza.smartliving3.R;

import java.util.List;

public class DeviceSetSmartUnlockNewP3Fragment_New extends PageFragment
{
    private MapView mMvMap;
    private GoogleMap mGoogleMap;
    private GoogleApi mGoogleApi;

    /**
     * Latest fix reported by the my-location layer. The current-location button animates to it and
     * does nothing while it is null.
     */
    private LatLng mLastLocation;
    /**
     * The chosen point read by onClickedNext, set by the first-fix logic and by every camera idle.
     */
    private LatLng mCurrLocation;

    private FrameLayout mFlCurrLocation;
    private TextView mTvAddress;

    /**
     * Request code that onActivityResult matches to recognize the sign-in result.
     */
    private static final int RC_SIGN_IN = 9001;
    private GoogleSignInClient mSignInClient;

    /**
     * Parent references go straight into fields, and only page index and title go into the
     * arguments bundle. The parent fragment must be a DeviceSetSmartUnlockNewFragment, since the
     * location listener casts it.
     */
    public static DeviceSetSmartUnlockNewP3Fragment_New newInstance(BaseActivity baseActivity, BaseFragment parentFragment,
                                                                int pageIndex, String pageTitle)
    {
        DeviceSetSmartUnlockNewP3Fragment_New f = new DeviceSetSmartUnlockNewP3Fragment_New();
        f.mParentActivity = baseActivity;
        f.mParentFragment = parentFragment;
        f.setArguments(PageFragment.getPageArgs(pageIndex, pageTitle));
        return f;
    }

    /**
     * Becomes true once the camera has been sent to the start point. After that, fixes no longer
     * overwrite mCurrLocation or move the camera, so the user's panned choice is kept.
     */
    private boolean doneNavi = false;

    @Override public View onCreateView(LayoutInflater inflater,
                                       ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.device_set_smart_unlock_new_p3, container, false);
        mMvMap = (MapView) v.findViewById(R.id.smart_unlock_new_map);
        // onCreate with the saved state must reach the MapView before initMap requests the map.
        mMvMap.onCreate(savedInstanceState);

        mTvAddress = (TextView) v.findViewById(R.id.smart_unlock_new_address);

        mFlCurrLocation = (FrameLayout) v.findViewById(R.id.smart_unlock_curr_location);
        mFlCurrLocation.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                // Animates to the last fix at zoom 16, and the idle listener then makes it the
                // selection. Before the first fix arrives, a click does nothing.
                if(mLastLocation != null)
                {
                    CameraUpdate update = CameraUpdateFactory.newLatLngZoom(mLastLocation, 16f);
                    mGoogleMap.animateCamera(update);
                }
            }
        });

        initMap();
        return v;
    }

    private void initSignIn()
    {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(Drive.SCOPE_FILE)
                .build();
        mSignInClient = GoogleSignIn.getClient(getActivity(), gso);
        Intent signInIntent = mSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for RC_SIGN_IN is acted on: the account is logged and map setup
        // is attempted again. Other request codes and failed tasks are ignored.
        if (requestCode == RC_SIGN_IN)
        {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            if(task.isSuccessful())
            {
                GoogleSignInAccount acct = task.getResult();
                printLog("GoogleSignIn", acct.getDisplayName() + " : " + acct.getEmail());
                initMap();
            }
        }
    }

    private void initMap()
    {
        // Once the map is obtained, later calls from onResume, onPageSelected or sign-in return
        // here; from then on updates come only from the listeners.
        if(mGoogleMap != null)
        {
            return;
        }

        // Needs an attached fragment, because getActivity() is dereferenced. The map is requested
        // on the main thread.
        getActivity().runOnUiThread(new Runnable()
        {
            @Override public void run()
            {
                MapsInitializer.initialize(getActivity(), MapsInitializer.Renderer.LEGACY, null);
                mMvMap.getMapAsync(new OnMapReadyCallback()
                {
                    @Override
                    public void onMapReady(GoogleMap googleMap)
                    {
                        mGoogleMap = googleMap;

                        mGoogleMap.getUiSettings().setMyLocationButtonEnabled(false);
                        // Enabling the my-location layer is what feeds fixes to the change
                        // listener below. The Maps library requires location permission at this
                        // point.
                        mGoogleMap.setMyLocationEnabled(true);

                        mGoogleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener()
                        {
                            @Override public void onMyLocationChange(Location loc)
                            {
                                if(loc != null)
                                {
                                    double lat = loc.getLatitude();
                                    double lng = loc.getLongitude();
                                    mLastLocation = new LatLng(lat, lng);
                                }

                                // Until the first navigation, each fix recomputes the start point,
                                // and a parent-held location wins. For example, saved (10.0, 20.0)
                                // and fix (11.0, 21.0) give mCurrLocation (10.0, 20.0) and
                                // mLastLocation (11.0, 21.0).
                                if(doneNavi == false)
                                {
                                    if(((DeviceSetSmartUnlockNewFragment) mParentFragment).mSavedLoc != null)
                                        mCurrLocation = ((DeviceSetSmartUnlockNewFragment) mParentFragment).mSavedLoc;
                                    else
                                        mCurrLocation = mLastLocation;
                                }

                                // After navigation, every fix still redraws the circle and
                                // re-geocodes the current selection. If the first fix left
                                // mCurrLocation null, doneNavi stays false and the next fix tries
                                // again.
                                if(mCurrLocation != null)
                                {
                                    setAddressText(mCurrLocation);
                                    if(doneNavi == false)
                                    {
                                        doneNavi = true;
                                        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(mCurrLocation, 16f);
                                        // The animation ends in a camera idle event, which takes
                                        // the same target as mCurrLocation and draws the circle
                                        // again.
                                        mGoogleMap.animateCamera(update);
                                    }
                                }
                            }
                        });

                        mGoogleMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener()
                        {
                            @Override public void onCameraMoveStarted(int i)
                            {
                                // Removing the circle when movement starts keeps it from lingering
                                // at the old center until the idle listener redraws it.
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
                                    // how the user picks a point.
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
                    }
                });
            }
        });

        // When initMap already runs on the main thread, runOnUiThread executes the block at once,
        // so this default initialize call comes after the legacy-renderer one.
        MapsInitializer.initialize(getActivity());
    }

    /**
     * Clears every overlay first, so at most one circle is shown. The radius is in meters, marking
     * 200 m around the point.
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
        // initMap runs before the MapView resumes and returns at once when the map already exists.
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

    @Override public void onDestroy()
    {
        // The MapView is destroyed along with the fragment itself, before super.onDestroy.
        if(mMvMap != null)
            mMvMap.onDestroy();

        super.onDestroy();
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
        // Showing this page again sets up the map only if it is still missing.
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
