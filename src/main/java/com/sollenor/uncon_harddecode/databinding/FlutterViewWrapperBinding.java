/*
 * Binds the flutter_view_wrapper layout, whose ConstraintLayout root contains two FrameLayouts and
 * four Space views. inflate builds the view tree and hands it to bind. bind finds each child by id
 * and returns an object exposing them as final fields, or throws if any child is absent.
 */
package com.sollenor.uncon_harddecode.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Space;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sollenor.uncon_harddecode.R;

public final class FlutterViewWrapperBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Space bottom;

  @NonNull
  public final FrameLayout contentContainer;

  @NonNull
  public final FrameLayout flutterContainer;

  @NonNull
  public final Space left;

  @NonNull
  public final Space right;

  @NonNull
  public final Space top;

  private FlutterViewWrapperBinding(@NonNull ConstraintLayout rootView, @NonNull Space bottom,
      @NonNull FrameLayout contentContainer, @NonNull FrameLayout flutterContainer,
      @NonNull Space left, @NonNull Space right, @NonNull Space top) {
    this.rootView = rootView;
    this.bottom = bottom;
    this.contentContainer = contentContainer;
    this.flutterContainer = flutterContainer;
    this.left = left;
    this.right = right;
    this.top = top;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FlutterViewWrapperBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root tag's layout params are not applied and the view stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FlutterViewWrapperBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is still passed so the root gets layout params from it, while attaching is left
    // to addView below. When attachToParent is true, parent must be non-null or addView throws.
    View root = inflater.inflate(R.layout.flutter_view_wrapper, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FlutterViewWrapperBinding bind(@NonNull View rootView) {
    // Looks up each child view in turn; the first missing one is reported by its resource name.
    int id;
    // Each break leaves id set to the id just searched for, and only that value is used after the
    // block; finishing the block always returns.
    missingId: {
      id = R.id.bottom;
      Space bottom = ViewBindings.findChildViewById(rootView, id);
      if (bottom == null) {
        break missingId;
      }

      id = R.id.content_container;
      FrameLayout contentContainer = ViewBindings.findChildViewById(rootView, id);
      if (contentContainer == null) {
        break missingId;
      }

      id = R.id.flutter_container;
      FrameLayout flutterContainer = ViewBindings.findChildViewById(rootView, id);
      if (flutterContainer == null) {
        break missingId;
      }

      id = R.id.left;
      Space left = ViewBindings.findChildViewById(rootView, id);
      if (left == null) {
        break missingId;
      }

      id = R.id.right;
      Space right = ViewBindings.findChildViewById(rootView, id);
      if (right == null) {
        break missingId;
      }

      id = R.id.top;
      Space top = ViewBindings.findChildViewById(rootView, id);
      if (top == null) {
        break missingId;
      }

      // The layout's root must be a ConstraintLayout, or this cast throws ClassCastException.
      return new FlutterViewWrapperBinding((ConstraintLayout) rootView, bottom, contentContainer,
          flutterContainer, left, right, top);
    }
    // The name has the form "package:type/entry", such as "com.sollenor.uncon_harddecode:id/top".
    String missingId = rootView.getResources().getResourceName(id);
    // For example, a layout lacking the top Space fails here only after the five earlier lookups
    // succeed.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
