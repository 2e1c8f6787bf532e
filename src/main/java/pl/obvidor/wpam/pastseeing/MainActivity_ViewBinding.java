/*
 * Wires MainActivity's fragment container and app logo, and sends logo taps to goToMainScreen. The
 * one-argument constructor binds against the activity's decor view. The other finds both views in
 * source and stores them in the activity. It also keeps the logo in view2131165306 so that unbind
 * can remove the click listener before dropping every reference. unbind may run only once, and a
 * second call throws.
 */
package pl.obvidor.wpam.pastseeing;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class MainActivity_ViewBinding<T extends MainActivity> implements Unbinder {
  protected T target;

  private View view2131165306;

  @UiThread
  public MainActivity_ViewBinding(T target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MainActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.mFragmentContainer = Utils.findRequiredViewAsType(source, R.id.fragment_container, "field 'mFragmentContainer'", FrameLayout.class);
    view = Utils.findRequiredView(source, R.id.app_logo, "field 'mAppLogo' and method 'goToMainScreen'");
    target.mAppLogo = Utils.castView(view, R.id.app_logo, "field 'mAppLogo'", ImageView.class);
    view2131165306 = view;
    // DebouncingOnClickListener drops taps that follow in quick succession, so a double tap on the
    // logo calls goToMainScreen once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.goToMainScreen();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mFragmentContainer = null;
    target.mAppLogo = null;

    view2131165306.setOnClickListener(null);
    view2131165306 = null;

    this.target = null;
  }
}
