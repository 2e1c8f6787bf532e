/*
 * Connects GalleryItemFragment's name and image fields to its layout and routes clicks on the
 * image to onImageClick; unbind clears the fields and detaches the listener.
 */
package pl.obvidor.wpam.pastseeing;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class GalleryItemFragment_ViewBinding<T extends GalleryItemFragment> implements Unbinder {
  protected T target;

  /**
   * Kept so that unbind can remove the click listener.
   */
  private View view2131755201;

  @UiThread
  public GalleryItemFragment_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.mPlaceName = Utils.findRequiredViewAsType(source, R.id.gallery_item_place_name, "field 'mPlaceName'", TextView.class);
    view = Utils.findRequiredView(source, R.id.gallery_item_image, "field 'mPlaceImage' and method 'onImageClick'");
    target.mPlaceImage = Utils.castView(view, R.id.gallery_item_image, "field 'mPlaceImage'", ImageView.class);
    view2131755201 = view;
    // The debouncing listener lets a quick double tap open the details once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onImageClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind call throws, because the target was already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mPlaceName = null;
    target.mPlaceImage = null;

    view2131755201.setOnClickListener(null);
    view2131755201 = null;

    this.target = null;
  }
}
