/*
 * Connects DetailsPhotoNewFragment's mPhoto to its image view in the given root and clears it
 * again. The constructor stores the found ImageView in the fragment. unbind nulls that field and
 * then the target, so calling unbind a second time throws.
 */
package pl.obvidor.wpam.pastseeing;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class DetailsPhotoNewFragment_ViewBinding<T extends DetailsPhotoNewFragment> implements Unbinder {
  protected T target;

  @UiThread
  public DetailsPhotoNewFragment_ViewBinding(T target, View source) {
    this.target = target;

    target.mPhoto = Utils.findRequiredViewAsType(source, R.id.details_photo_new_image, "field 'mPhoto'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mPhoto = null;

    this.target = null;
  }
}
