/*
 * Shows one store, read by its "storeId" argument, as a marker on an embedded Google map centred
 * on its coordinates. The fragment forwards its lifecycle callbacks to the MapView by hand. It
 * listens for the update-completed broadcast only while resumed and sets the activity title to the
 * store name on each resume.
 */
package lv.calbedex.CalbeDex.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import lv.calbedex.CalbeDex.R;
import lv.calbedex.CalbeDex.activities.MainActivity;
import lv.calbedex.CalbeDex.helpers.DatabaseHelper;
import lv.calbedex.CalbeDex.models.Store;

public class StoreMapFragment extends Fragment implements OnMapReadyCallback {
    private MapView mMapView;

    private Store mStore;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_store_map, container, false);

        mMapView = (MapView) rootView.findViewById(R.id.map);

        // Get selected store
        DatabaseHelper db = DatabaseHelper.getInstance(getActivity());
        mStore = db.getStoreById(getArguments().getInt("storeId"));

        // The MapView must get onCreate before getMapAsync. MapsInitializer prepares factories
        // such as CameraUpdateFactory, which onMapReady uses.
        mMapView.onCreate(savedInstanceState);
        mMapView.onResume();

        MapsInitializer.initialize(getActivity());

        // onMapReady is called later, on the main thread; mStore is already set above, before this
        // request is made.
        mMapView.getMapAsync(this);

        return rootView;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        LatLng latLong = new LatLng(mStore.getLatitude(), mStore.getLongitude());
        MarkerOptions options = new MarkerOptions();
        options.position(latLong);
        options.title(mStore.getName());

        googleMap.addMarker(options);
        // Zoom level 15 centres on the store and shows the streets around it.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLong, 15));
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();

        DatabaseHelper db = DatabaseHelper.getInstance(getActivity());
        // The store is read again on every resume, only to set the title.
        Store store = db.getStoreById(getArguments().getInt("storeId"));

        ((MainActivity) getActivity()).updateTitle(store.getName());

        IntentFilter filter = new IntentFilter("lv.calbedex.CalbeDex.intent.action.UPDATE_COMPLETED");
        getActivity().registerReceiver(updateReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
        getActivity().unregisterReceiver(updateReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only consumes the update broadcast while this screen is resumed; the map itself is
            // not redrawn.
            abortBroadcast();
        }
    };

}
