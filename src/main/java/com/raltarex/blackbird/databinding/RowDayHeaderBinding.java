/*
 * Holds the single TextView tv_day of R.layout.row_day_header, whose root is a FrameLayout. Both
 * inflate overloads and bind produce a binding only when tv_day exists under that root.
 */
package com.raltarex.blackbird.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.raltarex.blackbird.R;

public final class RowDayHeaderBinding implements ViewBinding {

  @NonNull private final FrameLayout rootView;

  @NonNull public final TextView tvDay;

  private RowDayHeaderBinding(@NonNull FrameLayout rootView, @NonNull TextView tvDay) {
    this.rootView = rootView;
    this.tvDay = tvDay;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowDayHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowDayHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent gives the new root its layout params without attaching it, and addView below attaches
    // only when asked, so a null parent with attachToParent true throws.
    View root = inflater.inflate(R.layout.row_day_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowDayHeaderBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // With one required view the labelled block has two outcomes: tv_day is found and the root is
    // cast to FrameLayout, or the thrown message names tv_day.
    missingId: {
      id = R.id.tv_day;
      TextView tvDay = ViewBindings.findChildViewById(rootView, id);
      if (tvDay == null) {
        break missingId;
      }

      return new RowDayHeaderBinding((FrameLayout) rootView, tvDay);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
