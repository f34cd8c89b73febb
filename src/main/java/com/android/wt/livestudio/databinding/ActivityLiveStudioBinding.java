/*
 * Binds the activity_live_studio screen, holding typed references to its player view, participant
 * list, room and volume controls and sync read-out text views. inflate builds the view tree and
 * hands it to bind. bind looks up each required id in a fixed order and stops at the first one
 * that is missing. It then throws, so a returned binding never holds a null view. One field is the
 * root view itself rather than a looked-up child. Callers show getRoot and then use the public
 * fields directly.
 */
package com.android.wt.livestudio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.android.wt.livestudio.R;
import com.google.android.exoplayer2.ui.StyledPlayerView;

public final class ActivityLiveStudioBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatTextView accuracy;

  @NonNull
  public final AppCompatButton btnLeft;

  @NonNull
  public final AppCompatButton btnRoom1;

  @NonNull
  public final AppCompatButton btnRoom2;

  @NonNull
  public final AppCompatButton btnRoom3;

  @NonNull
  public final AppCompatImageView btnVolumeDown;

  @NonNull
  public final AppCompatImageView btnVolumeMute;

  @NonNull
  public final AppCompatImageView btnVolumeUp;

  /**
   * Not looked up by id: bind assigns the root view itself, so this field and getRoot return the
   * same object.
   */
  @NonNull
  public final ConstraintLayout constraintStream;

  @NonNull
  public final ConstraintLayout containerSync;

  /**
   * A ContentLoadingProgressBar only shows or hides after its built-in delays. Code that toggles
   * it quickly may see no visible change.
   */
  @NonNull
  public final ContentLoadingProgressBar contentLoadingProgressBar;

  @NonNull
  public final AppCompatTextView delta;

  /**
   * ExoPlayer's StyledPlayerView from the layout. The binding only stores the reference and
   * creates no player for it.
   */
  @NonNull
  public final StyledPlayerView player;

  @NonNull
  public final AppCompatTextView playerPosition;

  @NonNull
  public final AppCompatTextView rate;

  /**
   * The participant list; the binding sets no adapter or layout manager on it.
   */
  @NonNull
  public final RecyclerView recyclerParticipants;

  @NonNull
  public final AppCompatTextView txtConnectionState;

  @NonNull
  public final AppCompatTextView txtSplitter;

  @NonNull
  public final AppCompatTextView txtVolumeDown;

  @NonNull
  public final AppCompatTextView txtVolumeMute;

  @NonNull
  public final AppCompatTextView txtVolumeUp;

  @NonNull
  public final ConstraintLayout volumeDownContainer;

  @NonNull
  public final ConstraintLayout volumeMuteContainer;

  @NonNull
  public final ConstraintLayout volumeUpContainer;

  private ActivityLiveStudioBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatTextView accuracy, @NonNull AppCompatButton btnLeft,
      @NonNull AppCompatButton btnRoom1, @NonNull AppCompatButton btnRoom2,
      @NonNull AppCompatButton btnRoom3, @NonNull AppCompatImageView btnVolumeDown,
      @NonNull AppCompatImageView btnVolumeMute, @NonNull AppCompatImageView btnVolumeUp,
      @NonNull ConstraintLayout constraintStream, @NonNull ConstraintLayout containerSync,
      @NonNull ContentLoadingProgressBar contentLoadingProgressBar,
      @NonNull AppCompatTextView delta, @NonNull StyledPlayerView player,
      @NonNull AppCompatTextView playerPosition, @NonNull AppCompatTextView rate,
      @NonNull RecyclerView recyclerParticipants, @NonNull AppCompatTextView txtConnectionState,
      @NonNull AppCompatTextView txtSplitter, @NonNull AppCompatTextView txtVolumeDown,
      @NonNull AppCompatTextView txtVolumeMute, @NonNull AppCompatTextView txtVolumeUp,
      @NonNull ConstraintLayout volumeDownContainer,
      @NonNull ConstraintLayout volumeMuteContainer, @NonNull ConstraintLayout volumeUpContainer) {
    this.rootView = rootView;
    this.accuracy = accuracy;
    this.btnLeft = btnLeft;
    this.btnRoom1 = btnRoom1;
    this.btnRoom2 = btnRoom2;
    this.btnRoom3 = btnRoom3;
    this.btnVolumeDown = btnVolumeDown;
    this.btnVolumeMute = btnVolumeMute;
    this.btnVolumeUp = btnVolumeUp;
    this.constraintStream = constraintStream;
    this.containerSync = containerSync;
    this.contentLoadingProgressBar = contentLoadingProgressBar;
    this.delta = delta;
    this.player = player;
    this.playerPosition = playerPosition;
    this.rate = rate;
    this.recyclerParticipants = recyclerParticipants;
    this.txtConnectionState = txtConnectionState;
    this.txtSplitter = txtSplitter;
    this.txtVolumeDown = txtVolumeDown;
    this.txtVolumeMute = txtVolumeMute;
    this.txtVolumeUp = txtVolumeUp;
    this.volumeDownContainer = volumeDownContainer;
    this.volumeMuteContainer = volumeMuteContainer;
    this.volumeUpContainer = volumeUpContainer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLiveStudioBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout parameters from a container and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLiveStudioBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is kept out of the inflater call so the same path serves both cases. When
    // attachToParent is true, parent must be non-null for the addView below.
    View root = inflater.inflate(R.layout.activity_live_studio, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLiveStudioBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block works as a single exit for failed lookups. Each break jumps past the
    // return to the exception code, carrying the current value of id.
    missingId: {
      // Lookups run in this fixed order, so with several ids missing the error names the first one
      // reached. For example, if both accuracy and rate are absent, the message names accuracy.
      id = R.id.accuracy;
      AppCompatTextView accuracy = rootView.findViewById(id);
      if (accuracy == null) {
        break missingId;
      }

      id = R.id.btn_left;
      AppCompatButton btnLeft = rootView.findViewById(id);
      if (btnLeft == null) {
        break missingId;
      }

      id = R.id.btn_room1;
      AppCompatButton btnRoom1 = rootView.findViewById(id);
      if (btnRoom1 == null) {
        break missingId;
      }

      id = R.id.btn_room2;
      AppCompatButton btnRoom2 = rootView.findViewById(id);
      if (btnRoom2 == null) {
        break missingId;
      }

      id = R.id.btn_room3;
      AppCompatButton btnRoom3 = rootView.findViewById(id);
      if (btnRoom3 == null) {
        break missingId;
      }

      id = R.id.btn_volume_down;
      AppCompatImageView btnVolumeDown = rootView.findViewById(id);
      if (btnVolumeDown == null) {
        break missingId;
      }

      id = R.id.btn_volume_mute;
      AppCompatImageView btnVolumeMute = rootView.findViewById(id);
      if (btnVolumeMute == null) {
        break missingId;
      }

      id = R.id.btn_volume_up;
      AppCompatImageView btnVolumeUp = rootView.findViewById(id);
      if (btnVolumeUp == null) {
        break missingId;
      }

      // No id lookup here: the root is reused, so this entry can never trigger the missing-view
      // exception. A root that is not a ConstraintLayout fails with a ClassCastException instead.
      ConstraintLayout constraintStream = (ConstraintLayout) rootView;

      id = R.id.container_sync;
      ConstraintLayout containerSync = rootView.findViewById(id);
      if (containerSync == null) {
        break missingId;
      }

      id = R.id.contentLoadingProgressBar;
      ContentLoadingProgressBar contentLoadingProgressBar = rootView.findViewById(id);
      if (contentLoadingProgressBar == null) {
        break missingId;
      }

      id = R.id.delta;
      AppCompatTextView delta = rootView.findViewById(id);
      if (delta == null) {
        break missingId;
      }

      id = R.id.player;
      StyledPlayerView player = rootView.findViewById(id);
      if (player == null) {
        break missingId;
      }

      id = R.id.player_position;
      AppCompatTextView playerPosition = rootView.findViewById(id);
      if (playerPosition == null) {
        break missingId;
      }

      id = R.id.rate;
      AppCompatTextView rate = rootView.findViewById(id);
      if (rate == null) {
        break missingId;
      }

      id = R.id.recycler_participants;
      RecyclerView recyclerParticipants = rootView.findViewById(id);
      if (recyclerParticipants == null) {
        break missingId;
      }

      id = R.id.txt_connection_state;
      AppCompatTextView txtConnectionState = rootView.findViewById(id);
      if (txtConnectionState == null) {
        break missingId;
      }

      id = R.id.txt_splitter;
      AppCompatTextView txtSplitter = rootView.findViewById(id);
      if (txtSplitter == null) {
        break missingId;
      }

      id = R.id.txt_volume_down;
      AppCompatTextView txtVolumeDown = rootView.findViewById(id);
      if (txtVolumeDown == null) {
        break missingId;
      }

      id = R.id.txt_volume_mute;
      AppCompatTextView txtVolumeMute = rootView.findViewById(id);
      if (txtVolumeMute == null) {
        break missingId;
      }

      id = R.id.txt_volume_up;
      AppCompatTextView txtVolumeUp = rootView.findViewById(id);
      if (txtVolumeUp == null) {
        break missingId;
      }

      id = R.id.volume_down_container;
      ConstraintLayout volumeDownContainer = rootView.findViewById(id);
      if (volumeDownContainer == null) {
        break missingId;
      }

      id = R.id.volume_mute_container;
      ConstraintLayout volumeMuteContainer = rootView.findViewById(id);
      if (volumeMuteContainer == null) {
        break missingId;
      }

      id = R.id.volume_up_container;
      ConstraintLayout volumeUpContainer = rootView.findViewById(id);
      if (volumeUpContainer == null) {
        break missingId;
      }

      // rootView is passed twice, once as the root and once as constraintStream, so both fields
      // refer to the same layout.
      return new ActivityLiveStudioBinding((ConstraintLayout) rootView, accuracy, btnLeft,
          btnRoom1, btnRoom2, btnRoom3, btnVolumeDown, btnVolumeMute, btnVolumeUp,
          constraintStream, containerSync, contentLoadingProgressBar, delta, player, playerPosition,
          rate, recyclerParticipants, txtConnectionState, txtSplitter, txtVolumeDown, txtVolumeMute,
          txtVolumeUp, volumeDownContainer, volumeMuteContainer, volumeUpContainer);
    }
    // getResourceName turns the numeric id into its package:type/name form, for example a name
    // ending in id/rate, so the message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    // An exception is thrown rather than null returned, so no caller ever receives a partly filled
    // binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
