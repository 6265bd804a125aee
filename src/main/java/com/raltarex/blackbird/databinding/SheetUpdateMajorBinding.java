/*
 * Holds references to the views of R.layout.sheet_update_major: fourteen children looked up by id
 * and the LinearLayout root, which is exposed both by getRoot and by the sheetRoot field. Both
 * inflate overloads end in bind, which checks every required view in a fixed order and only then
 * builds the binding. The constructor is private and bind calls it only after every check has
 * passed, so a caller holding an instance can rely on every view field being non-null.
 */
package com.raltarex.blackbird.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.raltarex.blackbird.R;
import com.google.android.material.button.MaterialButton;

public final class SheetUpdateMajorBinding implements ViewBinding {

  @NonNull private final LinearLayout rootView;

  @NonNull public final LinearLayout body;

  @NonNull public final MaterialButton btnChangelog;

  @NonNull public final MaterialButton btnInstall;

  @NonNull public final MaterialButton btnLater;

  @NonNull public final View grab;

  /**
   * Typed as FrameLayout, so if the layout's hero view is another class, the assignment in bind
   * throws ClassCastException instead of yielding null.
   */
  @NonNull public final FrameLayout hero;

  /**
   * Kept as a plain View, so bind accepts any view class under hero_frame.
   */
  @NonNull public final View heroFrame;

  @NonNull public final ImageView ivWatermark;

  @NonNull public final LinearLayout notesContainer;

  /**
   * The same object as rootView, so getRoot and this field are interchangeable.
   */
  @NonNull public final LinearLayout sheetRoot;

  @NonNull public final TextView tvError;

  @NonNull public final TextView tvHeadline;

  @NonNull public final TextView tvMeta;

  @NonNull public final TextView tvTier;

  @NonNull public final TextView tvVersion;

  private SheetUpdateMajorBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout body,
      @NonNull MaterialButton btnChangelog, @NonNull MaterialButton btnInstall,
      @NonNull MaterialButton btnLater, @NonNull View grab, @NonNull FrameLayout hero,
      @NonNull View heroFrame, @NonNull ImageView ivWatermark,
      @NonNull LinearLayout notesContainer, @NonNull LinearLayout sheetRoot,
      @NonNull TextView tvError, @NonNull TextView tvHeadline, @NonNull TextView tvMeta,
      @NonNull TextView tvTier, @NonNull TextView tvVersion) {
    this.rootView = rootView;
    this.body = body;
    this.btnChangelog = btnChangelog;
    this.btnInstall = btnInstall;
    this.btnLater = btnLater;
    this.grab = grab;
    this.hero = hero;
    this.heroFrame = heroFrame;
    this.ivWatermark = ivWatermark;
    this.notesContainer = notesContainer;
    this.sheetRoot = sheetRoot;
    this.tvError = tvError;
    this.tvHeadline = tvHeadline;
    this.tvMeta = tvMeta;
    this.tvTier = tvTier;
    this.tvVersion = tvVersion;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetUpdateMajorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetUpdateMajorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params here; attaching is left to addView below so that inflate
    // and bind share one path, and a null parent with attachToParent true throws at addView.
    View root = inflater.inflate(R.layout.sheet_update_major, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetUpdateMajorBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // If the layout lacks tv_meta, the lookups from body through tv_headline succeed, id is left
    // as R.id.tv_meta, the block is exited and the message reports tv_meta's resource name; the
    // views after it are not checked.
    missingId: {
      id = R.id.body;
      LinearLayout body = ViewBindings.findChildViewById(rootView, id);
      if (body == null) {
        break missingId;
      }

      id = R.id.btn_changelog;
      MaterialButton btnChangelog = ViewBindings.findChildViewById(rootView, id);
      if (btnChangelog == null) {
        break missingId;
      }

      id = R.id.btn_install;
      MaterialButton btnInstall = ViewBindings.findChildViewById(rootView, id);
      if (btnInstall == null) {
        break missingId;
      }

      id = R.id.btn_later;
      MaterialButton btnLater = ViewBindings.findChildViewById(rootView, id);
      if (btnLater == null) {
        break missingId;
      }

      id = R.id.grab;
      View grab = ViewBindings.findChildViewById(rootView, id);
      if (grab == null) {
        break missingId;
      }

      id = R.id.hero;
      FrameLayout hero = ViewBindings.findChildViewById(rootView, id);
      if (hero == null) {
        break missingId;
      }

      id = R.id.hero_frame;
      View heroFrame = ViewBindings.findChildViewById(rootView, id);
      if (heroFrame == null) {
        break missingId;
      }

      id = R.id.iv_watermark;
      ImageView ivWatermark = ViewBindings.findChildViewById(rootView, id);
      if (ivWatermark == null) {
        break missingId;
      }

      id = R.id.notes_container;
      LinearLayout notesContainer = ViewBindings.findChildViewById(rootView, id);
      if (notesContainer == null) {
        break missingId;
      }

      // The root is cast rather than searched for because findChildViewById only examines views
      // below rootView and would not return the root itself; a root that is not a LinearLayout
      // throws ClassCastException here, after the first nine lookups succeeded.
      LinearLayout sheetRoot = (LinearLayout) rootView;

      id = R.id.tv_error;
      TextView tvError = ViewBindings.findChildViewById(rootView, id);
      if (tvError == null) {
        break missingId;
      }

      id = R.id.tv_headline;
      TextView tvHeadline = ViewBindings.findChildViewById(rootView, id);
      if (tvHeadline == null) {
        break missingId;
      }

      id = R.id.tv_meta;
      TextView tvMeta = ViewBindings.findChildViewById(rootView, id);
      if (tvMeta == null) {
        break missingId;
      }

      id = R.id.tv_tier;
      TextView tvTier = ViewBindings.findChildViewById(rootView, id);
      if (tvTier == null) {
        break missingId;
      }

      id = R.id.tv_version;
      TextView tvVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvVersion == null) {
        break missingId;
      }

      return new SheetUpdateMajorBinding((LinearLayout) rootView, body, btnChangelog, btnInstall,
          btnLater, grab, hero, heroFrame, ivWatermark, notesContainer, sheetRoot, tvError,
          tvHeadline, tvMeta, tvTier, tvVersion);
    }
    // Reached only through a break, so id is the view that was missing; getResourceName gives its
    // package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
