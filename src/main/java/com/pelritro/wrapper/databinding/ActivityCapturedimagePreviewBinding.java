/*
 * Binds the captured-image preview layout. inflate builds the view tree and passes its root to
 * bind, which finds the preview image and the confirm and retake button containers by ID and
 * returns a binding holding them. The lookups run in field order and stop at the first absent
 * view, throwing a NullPointerException that carries that view's resource name.
 */
package com.pelritro.wrapper.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelritro.wrapper.R;

public final class ActivityCapturedimagePreviewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView capturedImagePreview;

  @NonNull
  public final RelativeLayout imageConfirmButton;

  @NonNull
  public final RelativeLayout imageRetakeButton;

  private ActivityCapturedimagePreviewBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView capturedImagePreview, @NonNull RelativeLayout imageConfirmButton,
      @NonNull RelativeLayout imageRetakeButton) {
    this.rootView = rootView;
    this.capturedImagePreview = capturedImagePreview;
    this.imageConfirmButton = imageConfirmButton;
    this.imageRetakeButton = imageRetakeButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCapturedimagePreviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCapturedimagePreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is handled after inflation by adding the root to parent, so parent must be
    // non-null in that case; the one-argument inflate passes null and false.
    View root = inflater.inflate(R.layout.activity_capturedimage_preview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCapturedimagePreviewBinding bind(@NonNull View rootView) {
    int id;
    // id is overwritten before each lookup, so after a break it still holds the missing view's ID,
    // which the code after this block turns into a readable name.
    missingId: {
      id = R.id.capturedImagePreview;
      ImageView capturedImagePreview = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (capturedImagePreview == null) {
        break missingId;
      }

      id = R.id.image_confirm_button;
      RelativeLayout imageConfirmButton = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
      if (imageConfirmButton == null) {
        break missingId;
      }

      id = R.id.image_retake_button;
      RelativeLayout imageRetakeButton = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
      if (imageRetakeButton == null) {
        break missingId;
      }

      return new ActivityCapturedimagePreviewBinding((ConstraintLayout) rootView,
          capturedImagePreview, imageConfirmButton, imageRetakeButton);
    }
    // getResourceName turns the numeric ID into its package:type/name form for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
