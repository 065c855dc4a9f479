/*
 * Shows one image in an ImageView with pinch zoom added by PhotoViewAttacher. An advertId of -1
 * shows the active offer's image, and any other id shows the advert with that id, looked up
 * through DatabaseHelper and loaded with ImageLoader. While resumed, it registers a receiver that
 * only aborts the update-completed broadcast.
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
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import lv.calbedex.CalbeDex.R;
import lv.calbedex.CalbeDex.helpers.DatabaseHelper;
import lv.calbedex.CalbeDex.models.Offer;
import lv.calbedex.CalbeDex.models.OfferAdvert;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageFragment extends Fragment {

    private DatabaseHelper mDatabaseHelper;
    private ImageLoader mImageLoader;
    private PhotoViewAttacher mAttacher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDatabaseHelper = DatabaseHelper.getInstance(getActivity());
        mImageLoader = ImageLoader.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_image, container, false);

        // Needs an arguments bundle. getInt returns 0 when "advertId" is absent.
        int advertId = this.getArguments().getInt("advertId");
        String image;
        if (advertId == -1) {
            Offer offer = mDatabaseHelper.getActiveOffer();
            image = offer.getImage();
        } else {
            OfferAdvert advert = mDatabaseHelper.getOfferAdvertById(advertId);
            image = advert.getImage();
        }

        ImageView imageView = rootView.findViewById(R.id.advert_image);
        // ImageLoader loads and decodes the image off the main thread and sets it on the view when
        // ready.
        mImageLoader.displayImage(image, imageView);
        // PhotoViewAttacher adds pinch zoom to the view. onDestroyView calls cleanup on it.
        mAttacher = new PhotoViewAttacher(imageView);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed. onPause unregisters it.
        getActivity().registerReceiver(updateReceiver, new IntentFilter("lv.calbedex.CalbeDex.intent.action.UPDATE_COMPLETED"));
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(updateReceiver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the attacher tied to the view that is being destroyed.
        mAttacher.cleanup();
    }

    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Stops the ordered broadcast from reaching lower-priority receivers while this screen
            // is resumed. It does nothing else.
            abortBroadcast();
        }
    };
}
