/*
 * Holds references to the views of R.layout.sheet_update_patch: twelve children looked up by id
 * and the LinearLayout root, which is exposed both by getRoot and by sheetRoot. It shares its
 * buttons, text views, grab, body and notes container with the other update sheet bindings, but it
 * has accentRule and no hero view. Both inflate overloads end in bind, which builds the binding
 * only after every required view is found.
 */
package com.raltarex.blackbird.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.raltarex.blackbird.R;
import com.google.android.material.button.MaterialButton;

public final class SheetUpdatePatchBinding implements ViewBinding {

  @NonNull private final LinearLayout rootView;

  /**
   * A plain View, so any view class with id accent_rule satisfies bind; it is checked first, so a
   * layout lacking it fails before any other view is looked up.
   */
  @NonNull public final View accentRule;

  @NonNull public final LinearLayout body;

  @NonNull public final MaterialButton btnChangelog;

  @NonNull public final MaterialButton btnInstall;

  @NonNull public final MaterialButton btnLater;

  @NonNull public final View grab;

  @NonNull public final LinearLayout notesContainer;

  /**
   * The same object as rootView and as the result of getRoot.
   */
  @NonNull public final LinearLayout sheetRoot;

  @NonNull public final TextView tvError;

  @NonNull public final TextView tvHeadline;

  @NonNull public final TextView tvMeta;

  @NonNull public final TextView tvTier;

  @NonNull public final TextView tvVersion;

  private SheetUpdatePatchBinding(@NonNull LinearLayout rootView, @NonNull View accentRule,
      @NonNull LinearLayout body, @NonNull MaterialButton btnChangelog,
      @NonNull MaterialButton btnInstall, @NonNull MaterialButton btnLater, @NonNull View grab,
      @NonNull LinearLayout notesContainer, @NonNull LinearLayout sheetRoot,
      @NonNull TextView tvError, @NonNull TextView tvHeadline, @NonNull TextView tvMeta,
      @NonNull TextView tvTier, @NonNull TextView tvVersion) {
    this.rootView = rootView;
    this.accentRule = accentRule;
    this.body = body;
    this.btnChangelog = btnChangelog;
    this.btnInstall = btnInstall;
    this.btnLater = btnLater;
    this.grab = grab;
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
  public static SheetUpdatePatchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetUpdatePatchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating detached and then calling addView keeps one path into bind; attachToParent true
    // needs a non-null parent, or addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.sheet_update_patch, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetUpdatePatchBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup overwrites id before searching, so a break leaves id on the missing view: with
    // btn_later absent, accent_rule through btn_install pass and the thrown message names
    // btn_later, while the views after it are never looked up.
    missingId: {
      id = R.id.accent_rule;
      View accentRule = ViewBindings.findChildViewById(rootView, id);
      if (accentRule == null) {
        break missingId;
      }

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

      id = R.id.notes_container;
      LinearLayout notesContainer = ViewBindings.findChildViewById(rootView, id);
      if (notesContainer == null) {
        break missingId;
      }

      // Taken by cast because findChildViewById searches only below rootView and cannot return the
      // root itself; a root that is not a LinearLayout throws ClassCastException here, after seven
      // lookups succeeded.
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

      return new SheetUpdatePatchBinding((LinearLayout) rootView, accentRule, body, btnChangelog,
          btnInstall, btnLater, grab, notesContainer, sheetRoot, tvError, tvHeadline, tvMeta,
          tvTier, tvVersion);
    }
    // getResourceName turns the integer id into its package:type/entry name so the message
    // identifies the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
