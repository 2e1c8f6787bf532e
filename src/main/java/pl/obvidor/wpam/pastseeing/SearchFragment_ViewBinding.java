/*
 * Connects SearchFragment's layout to its fields and button methods, and undoes that in unbind.
 * The constructor looks up each required view by id and casts it to its field's type. It hooks the
 * search-by-name and search-nearby buttons to searchByName and searchNearby.
 */
package pl.obvidor.wpam.pastseeing;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class SearchFragment_ViewBinding<T extends SearchFragment> implements Unbinder {
  protected T target;

  /**
   * This field and the next keep the two button views so unbind can remove their click listeners.
   */
  private View view2131755203;

  private View view2131755204;

  @UiThread
  public SearchFragment_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // Required lookups throw when the view is absent or of another type. The description text
    // names the field in the error.
    target.mTextViewSearch = Utils.findRequiredViewAsType(source, R.id.textview_search_autocomplete, "field 'mTextViewSearch'", AutoCompleteTextView.class);
    view = Utils.findRequiredView(source, R.id.button_search_by_name, "field 'mBtnSearchByName' and method 'searchByName'");
    target.mBtnSearchByName = Utils.castView(view, R.id.button_search_by_name, "field 'mBtnSearchByName'", Button.class);
    view2131755203 = view;
    // DebouncingOnClickListener drops clicks that come right after one already handled, so a quick
    // double tap runs the search once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.searchByName();
      }
    });
    view = Utils.findRequiredView(source, R.id.button_search_nearby, "field 'mBtnSearchNearby' and method 'searchNearby'");
    target.mBtnSearchNearby = Utils.castView(view, R.id.button_search_nearby, "field 'mBtnSearchNearby'", Button.class);
    view2131755204 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.searchNearby();
      }
    });
    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.view_pager_gallery, "field 'mViewPager'", ViewPager.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mTextViewSearch = null;
    target.mBtnSearchByName = null;
    target.mBtnSearchNearby = null;
    target.mViewPager = null;

    // Listeners are removed before the references are dropped, so the buttons no longer call into
    // the fragment.
    view2131755203.setOnClickListener(null);
    view2131755203 = null;
    view2131755204.setOnClickListener(null);
    view2131755204 = null;

    this.target = null;
  }
}
