/*
 * Shows one photo on a pager page. newInstance puts the photo URL into the fragment's arguments,
 * onCreate reads it back into mPhotoUrl, and onCreateView inflates the layout, binds mPhoto and
 * has Glide load the URL into it. Because the URL lives in the arguments rather than in a field
 * set by the caller, the framework can rebuild the page with the same URL.
 */
package pl.obvidor.wpam.pastseeing;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;

/**
 * One page in the details pager: it shows one of the place's new photos.
 */
public class DetailsPhotoNewFragment extends Fragment {
    private static final String TAG = DetailsPhotoNewFragment.class.getSimpleName();
    @BindView(R.id.details_photo_new_image)
    ImageView mPhoto;
    private String mPhotoUrl;

    public static DetailsPhotoNewFragment newInstance(String photoUrl) {
        Log.d(TAG, "newInstance");
        DetailsPhotoNewFragment fragment = new DetailsPhotoNewFragment();
        Bundle args = new Bundle();
        // The key must match the one onCreate reads.
        args.putString("PHOTO_URL", photoUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // getArguments() is null for a fragment made without newInstance, so such a fragment would
        // throw here.
        mPhotoUrl = getArguments().getString("PHOTO_URL");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_details_photo_new, container, false);
        // Binding must come before the Glide call, because mPhoto stays null until ButterKnife
        // assigns it.
        ButterKnife.bind(this, view);
        Glide.with(this).load(mPhotoUrl).into(mPhoto);
        return view;
    }
}
