/*
 * Binds the camera viewfinder layout to typed fields. inflate builds the view tree from the layout
 * resource and passes its root to bind. bind looks up the preview surface and three button
 * containers by ID and builds the binding only when all four are found. Callers read the public
 * fields and use getRoot as the content view; a missing view raises a NullPointerException naming
 * its resource.
 */
package com.pelritro.wrapper.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelritro.wrapper.R;

public final class ActivityCameraxViewfinderBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RelativeLayout flipCamera;

  @NonNull
  public final RelativeLayout imageCancelButton;

  @NonNull
  public final RelativeLayout imageCaptureButton;

  @NonNull
  public final PreviewView viewFinder;

  private ActivityCameraxViewfinderBinding(@NonNull ConstraintLayout rootView,
      @NonNull RelativeLayout flipCamera, @NonNull RelativeLayout imageCancelButton,
      @NonNull RelativeLayout imageCaptureButton, @NonNull PreviewView viewFinder) {
    this.rootView = rootView;
    this.flipCamera = flipCamera;
    this.imageCancelButton = imageCancelButton;
    this.imageCaptureButton = imageCaptureButton;
    this.viewFinder = viewFinder;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCameraxViewfinderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCameraxViewfinderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated without attaching, so the returned root is the layout itself
    // rather than the parent. Attaching is then done explicitly, which needs a non-null parent
    // whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_camerax_viewfinder, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCameraxViewfinderBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its ID in id first, so breaking out of this block leaves id at the first
    // view not found. For example, if flip_camera exists but image_cancel_button does not, the
    // message names image_cancel_button.
    missingId: {
      id = R.id.flip_camera;
      RelativeLayout flipCamera = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
      if (flipCamera == null) {
        break missingId;
      }

      id = R.id.image_cancel_button;
      RelativeLayout imageCancelButton = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
      if (imageCancelButton == null) {
        break missingId;
      }

      id = R.id.image_capture_button;
      RelativeLayout imageCaptureButton = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
      if (imageCaptureButton == null) {
        break missingId;
      }

      id = R.id.viewFinder;
      PreviewView viewFinder = (PreviewView) ViewBindings.findChildViewById(rootView, id);
      if (viewFinder == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout, so bind expects the root of this layout rather than
      // some other view.
      return new ActivityCameraxViewfinderBinding((ConstraintLayout) rootView, flipCamera,
          imageCancelButton, imageCaptureButton, viewFinder);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
