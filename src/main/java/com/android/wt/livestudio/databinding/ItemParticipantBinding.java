/*
 * Binds one item_participant row, giving typed access to the row's video surface, camera and mic
 * icons, volume seek bar, connection progress views and name text. It can inflate a fresh row or
 * wrap an existing one, and both paths finish in bind. bind verifies each required child in a
 * fixed order and throws on the first missing id. The root doubles as the constraintViewer field.
 * The binding only stores views; it attaches no listeners and sets no state.
 */
package com.android.wt.livestudio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.android.wt.livestudio.R;
import com.wt.sdk.VideoRenderer;

public final class ItemParticipantBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageView cam;

  /**
   * Not a separate child: bind assigns the row's root here, so this field is the same object
   * getRoot returns.
   */
  @NonNull
  public final ConstraintLayout constraintViewer;

  @NonNull
  public final AppCompatImageView ivViewerType;

  @NonNull
  public final LinearLayout layoutProgress;

  @NonNull
  public final AppCompatImageView mic;

  @NonNull
  public final ProgressBar progressConnection;

  @NonNull
  public final AppCompatImageView switchCam;

  @NonNull
  public final AppCompatTextView txtConnectionState;

  @NonNull
  public final AppCompatTextView txtProgressConnection;

  /**
   * Video surface type from the com.wt.sdk library. The binding stores the reference without
   * initialising or releasing it.
   */
  @NonNull
  public final VideoRenderer videoRenderer;

  @NonNull
  public final AppCompatTextView viewerName;

  /**
   * A SeekBar found by id; no range or listener is set here, so those come from the layout or from
   * the caller.
   */
  @NonNull
  public final SeekBar volumeLevel;

  private ItemParticipantBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageView cam, @NonNull ConstraintLayout constraintViewer,
      @NonNull AppCompatImageView ivViewerType, @NonNull LinearLayout layoutProgress,
      @NonNull AppCompatImageView mic, @NonNull ProgressBar progressConnection,
      @NonNull AppCompatImageView switchCam, @NonNull AppCompatTextView txtConnectionState,
      @NonNull AppCompatTextView txtProgressConnection, @NonNull VideoRenderer videoRenderer,
      @NonNull AppCompatTextView viewerName, @NonNull SeekBar volumeLevel) {
    this.rootView = rootView;
    this.cam = cam;
    this.constraintViewer = constraintViewer;
    this.ivViewerType = ivViewerType;
    this.layoutProgress = layoutProgress;
    this.mic = mic;
    this.progressConnection = progressConnection;
    this.switchCam = switchCam;
    this.txtConnectionState = txtConnectionState;
    this.txtProgressConnection = txtProgressConnection;
    this.videoRenderer = videoRenderer;
    this.viewerName = viewerName;
    this.volumeLevel = volumeLevel;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemParticipantBinding inflate(@NonNull LayoutInflater inflater) {
    // Parentless inflation gives the row no layout parameters from a container. Passing the list
    // as parent is needed for the row's own size attributes to be applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemParticipantBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent false, the row gets the parent's layout parameters but is not added.
    // This is the form a RecyclerView row needs, since RecyclerView adds item views itself.
    View root = inflater.inflate(R.layout.item_participant, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemParticipantBinding bind(@NonNull View rootView) {
    int id;
    // id is updated before every lookup so that, when a break leaves this block, it names the
    // first child that was not found.
    missingId: {
      id = R.id.cam;
      AppCompatImageView cam = rootView.findViewById(id);
      if (cam == null) {
        break missingId;
      }

      // The root is cast instead of looked up, so this entry cannot cause the missing-view
      // exception. A non-ConstraintLayout root fails here with a ClassCastException.
      ConstraintLayout constraintViewer = (ConstraintLayout) rootView;

      id = R.id.iv_viewer_type;
      AppCompatImageView ivViewerType = rootView.findViewById(id);
      if (ivViewerType == null) {
        break missingId;
      }

      id = R.id.layout_progress;
      LinearLayout layoutProgress = rootView.findViewById(id);
      if (layoutProgress == null) {
        break missingId;
      }

      id = R.id.mic;
      AppCompatImageView mic = rootView.findViewById(id);
      if (mic == null) {
        break missingId;
      }

      id = R.id.progressConnection;
      ProgressBar progressConnection = rootView.findViewById(id);
      if (progressConnection == null) {
        break missingId;
      }

      id = R.id.switch_cam;
      AppCompatImageView switchCam = rootView.findViewById(id);
      if (switchCam == null) {
        break missingId;
      }

      id = R.id.txt_connection_state;
      AppCompatTextView txtConnectionState = rootView.findViewById(id);
      if (txtConnectionState == null) {
        break missingId;
      }

      id = R.id.txtProgressConnection;
      AppCompatTextView txtProgressConnection = rootView.findViewById(id);
      if (txtProgressConnection == null) {
        break missingId;
      }

      id = R.id.videoRenderer;
      VideoRenderer videoRenderer = rootView.findViewById(id);
      if (videoRenderer == null) {
        break missingId;
      }

      id = R.id.viewer_name;
      AppCompatTextView viewerName = rootView.findViewById(id);
      if (viewerName == null) {
        break missingId;
      }

      id = R.id.volume_level;
      SeekBar volumeLevel = rootView.findViewById(id);
      if (volumeLevel == null) {
        break missingId;
      }

      // rootView is supplied both as the root and as constraintViewer, matching the cast above.
      return new ItemParticipantBinding((ConstraintLayout) rootView, cam, constraintViewer,
          ivViewerType, layoutProgress, mic, progressConnection, switchCam, txtConnectionState,
          txtProgressConnection, videoRenderer, viewerName, volumeLevel);
    }
    // The numeric id is converted to its package:type/name form so the exception message shows
    // which view is absent from the layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
