/*
 * Holds references to the views of R.layout.item_message_out: a LinearLayout root, the ImageView
 * iv_state and the TextViews tv_text and tv_time. It matches the incoming message binding except
 * that it also requires iv_state. Both inflate overloads route through bind, which resolves every
 * child once or throws.
 */
package com.raltarex.blackbird.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.raltarex.blackbird.R;

public final class ItemMessageOutBinding implements ViewBinding {

  @NonNull private final LinearLayout rootView;

  /**
   * The only view this binding requires that the incoming message binding does not, so bind fails
   * on a layout that lacks it.
   */
  @NonNull public final ImageView ivState;

  @NonNull public final TextView tvText;

  @NonNull public final TextView tvTime;

  private ItemMessageOutBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivState,
      @NonNull TextView tvText, @NonNull TextView tvTime) {
    this.rootView = rootView;
    this.ivState = ivState;
    this.tvText = tvText;
    this.tvTime = tvTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMessageOutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMessageOutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating detached and calling addView afterwards gives both cases one path into bind; when
    // attachToParent is true, parent must not be null.
    View root = inflater.inflate(R.layout.item_message_out, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMessageOutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Checks run iv_state, tv_text, then tv_time; the first null breaks out with id still set to
    // that view's id, which getResourceName turns into the package:type/entry name used in the
    // message.
    missingId: {
      id = R.id.iv_state;
      ImageView ivState = ViewBindings.findChildViewById(rootView, id);
      if (ivState == null) {
        break missingId;
      }

      id = R.id.tv_text;
      TextView tvText = ViewBindings.findChildViewById(rootView, id);
      if (tvText == null) {
        break missingId;
      }

      id = R.id.tv_time;
      TextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      return new ItemMessageOutBinding((LinearLayout) rootView, ivState, tvText, tvTime);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
