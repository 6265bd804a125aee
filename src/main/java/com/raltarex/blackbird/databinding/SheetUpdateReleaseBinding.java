/*
 * Holds references to the views of R.layout.sheet_update_release: thirteen children looked up by
 * id and the LinearLayout root, which is exposed both by getRoot and by sheetRoot. Compared with
 * the major and patch sheet bindings, it has a LinearLayout hero and an ImageView under
 * iv_tier_icon. Both inflate overloads end in bind, which returns an instance only when every
 * required view is present, so every view field of a constructed binding is non-null.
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
import com.google.android.material.button.MaterialButton;

public final class SheetUpdateReleaseBinding implements ViewBinding {

  @NonNull private final LinearLayout rootView;

  @NonNull public final LinearLayout body;

  @NonNull public final MaterialButton btnChangelog;

  @NonNull public final MaterialButton btnInstall;

  @NonNull public final MaterialButton btnLater;

  @NonNull public final View grab;

  /**
   * Typed LinearLayout here, while the major sheet binding types its hero as FrameLayout, so each
   * layout's hero must be of the matching class or bind throws ClassCastException.
   */
  @NonNull public final LinearLayout hero;

  @NonNull public final ImageView ivTierIcon;

  @NonNull public final LinearLayout notesContainer;

  @NonNull public final LinearLayout sheetRoot;

  @NonNull public final TextView tvError;

  @NonNull public final TextView tvHeadline;

  @NonNull public final TextView tvMeta;

  @NonNull public final TextView tvTier;

  @NonNull public final TextView tvVersion;

  private SheetUpdateReleaseBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout body,
      @NonNull MaterialButton btnChangelog, @NonNull MaterialButton btnInstall,
      @NonNull MaterialButton btnLater, @NonNull View grab, @NonNull LinearLayout hero,
      @NonNull ImageView ivTierIcon, @NonNull LinearLayout notesContainer,
      @NonNull LinearLayout sheetRoot, @NonNull TextView tvError, @NonNull TextView tvHeadline,
      @NonNull TextView tvMeta, @NonNull TextView tvTier, @NonNull TextView tvVersion) {
    this.rootView = rootView;
    this.body = body;
    this.btnChangelog = btnChangelog;
    this.btnInstall = btnInstall;
    this.btnLater = btnLater;
    this.grab = grab;
    this.hero = hero;
    this.ivTierIcon = ivTierIcon;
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
  public static SheetUpdateReleaseBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetUpdateReleaseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout params only and the explicit addView below does the attaching, so
    // attachToParent true with a null parent throws a NullPointerException.
    View root = inflater.inflate(R.layout.sheet_update_release, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetUpdateReleaseBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in field order and stop at the first null: if iv_tier_icon is missing, body
    // through hero pass, id stays R.id.iv_tier_icon, and the exception names it without checking
    // the remaining views.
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
      LinearLayout hero = ViewBindings.findChildViewById(rootView, id);
      if (hero == null) {
        break missingId;
      }

      id = R.id.iv_tier_icon;
      ImageView ivTierIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivTierIcon == null) {
        break missingId;
      }

      id = R.id.notes_container;
      LinearLayout notesContainer = ViewBindings.findChildViewById(rootView, id);
      if (notesContainer == null) {
        break missingId;
      }

      // findChildViewById searches only descendants and would not find the root's own id, so the
      // root is cast instead; that cast throws ClassCastException for a root that is not a
      // LinearLayout, once the first eight lookups have passed.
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

      // rootView is passed both as the root and, through the earlier cast, as sheetRoot, so the
      // two fields hold one object.
      return new SheetUpdateReleaseBinding((LinearLayout) rootView, body, btnChangelog, btnInstall,
          btnLater, grab, hero, ivTierIcon, notesContainer, sheetRoot, tvError, tvHeadline, tvMeta,
          tvTier, tvVersion);
    }
    // Only reachable through a break, so id names the missing view; the message gives its
    // package:type/entry resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
