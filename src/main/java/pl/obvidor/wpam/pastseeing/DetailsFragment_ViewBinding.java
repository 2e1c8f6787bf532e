/*
 * Connects DetailsFragment's fields and click handlers to its inflated layout. The constructor
 * looks up each required view by id, stores it in the fragment's fields and attaches click
 * listeners that call getDetails and checkLoginAndDispatchTakePictureIntent; unbind reverses all
 * of this.
 */
package pl.obvidor.wpam.pastseeing;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class DetailsFragment_ViewBinding<T extends DetailsFragment> implements Unbinder {
  protected T target;

  /**
   * The clickable views are kept so that unbind can detach their listeners.
   */
  private View view2131755196;

  private View view2131755198;

  @UiThread
  public DetailsFragment_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // A view that is missing or of the wrong type makes the lookup throw, and the quoted text
    // names the field in that error.
    target.mClayout = Utils.findRequiredViewAsType(source, R.id.fragment_details_clayout, "field 'mClayout'", CoordinatorLayout.class);
    target.mContainer = Utils.findRequiredViewAsType(source, R.id.fragment_details_container, "field 'mContainer'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.fragment_details_old_photo, "field 'mImageViewOldPhoto' and method 'getDetails'");
    target.mImageViewOldPhoto = Utils.castView(view, R.id.fragment_details_old_photo, "field 'mImageViewOldPhoto'", ImageView.class);
    view2131755196 = view;
    // The debouncing listener lets a quick double tap reach the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.getDetails();
      }
    });
    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.fragment_details_view_pager, "field 'mViewPager'", ViewPager.class);
    view = Utils.findRequiredView(source, R.id.fragment_details_fab, "field 'mFab' and method 'checkLoginAndDispatchTakePictureIntent'");
    target.mFab = Utils.castView(view, R.id.fragment_details_fab, "field 'mFab'", FloatingActionButton.class);
    view2131755198 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.checkLoginAndDispatchTakePictureIntent();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind call throws, because the target was cleared by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mClayout = null;
    target.mContainer = null;
    target.mImageViewOldPhoto = null;
    target.mViewPager = null;
    target.mFab = null;

    // Detaching the listeners drops their references to the fragment, so it can be collected.
    view2131755196.setOnClickListener(null);
    view2131755196 = null;
    view2131755198.setOnClickListener(null);
    view2131755198 = null;

    this.target = null;
  }
}
