/*
 * Shows one gallery tile, a place name and its photo, from the id, name and URL passed to
 * newInstance. Tapping the photo asks the presenter to resolve the place by id, and
 * changeToDetailsFragment hands the resulting Place to MainActivity to open the details screen.
 */
package pl.obvidor.wpam.pastseeing;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;

import pl.obvidor.wpam.pastseeing.model.Place;
import pl.obvidor.wpam.pastseeing.presenter.GalleryItemFragmentPresenter;

public class GalleryItemFragment extends Fragment {
    private static final String TAG = GalleryItemFragment.class.getSimpleName();
    @BindView(R.id.gallery_item_place_name)
    TextView mPlaceName;
    @BindView(R.id.gallery_item_image)
    ImageView mPlaceImage;
    private GalleryItemFragmentPresenter mPresenter;
    private String mId;
    private String mName;
    private String mPhotoUrl;

    /**
     * The values are kept in the arguments so they survive when the framework recreates the
     * fragment; onCreate reads them back with the same keys.
     */
    public static GalleryItemFragment newInstance(String id, String name, String photoUrl) {
        Log.d(TAG, "newInstance");
        GalleryItemFragment fragment = new GalleryItemFragment();
        Bundle args = new Bundle();
        args.putString("ID", id);
        args.putString("NAME", name);
        args.putString("PHOTO_URL", photoUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // Assumes creation through newInstance, since otherwise getArguments returns null.
        mId = getArguments().getString("ID");
        mName = getArguments().getString("NAME");
        mPhotoUrl = getArguments().getString("PHOTO_URL");
        mPresenter = new GalleryItemFragmentPresenter(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        Log.d(TAG, "Place name: " + mName);
        View view = inflater.inflate(R.layout.fragment_gallery_item, container, false);
        ButterKnife.bind(this, view);
        mPlaceName.setText(mName);
        // Glide loads the photo asynchronously and ties the request to this fragment's lifecycle.
        Glide.with(this).load(mPhotoUrl).into(mPlaceImage);
        return view;
    }

    /**
     * Wired to the photo's click by the view binding.
     */
    @OnClick(R.id.gallery_item_image)
    public void onImageClick() {
        Log.d(TAG, "onImageClick");
        mPresenter.changeToDetailsFragment(mId);
    }

    public void changeToDetailsFragment(Place place) {
        Log.d(TAG, "changeToDetailsFragment");
        // The cast requires the host activity to be MainActivity; any other host throws
        // ClassCastException.
        MainActivity activity = (MainActivity) getActivity();
        activity.setDetailsFragment(place);
    }
}
