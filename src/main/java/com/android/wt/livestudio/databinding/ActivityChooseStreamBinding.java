/*
 * Binds the activity_choose_stream layout, keeping typed references to its button and stream
 * RecyclerView so callers skip repeated findViewById calls. Both inflate overloads end in bind,
 * the one place that checks the view tree. A missing id stops construction with an exception
 * naming that id, so a returned binding holds non-null views.
 */
package com.android.wt.livestudio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.android.wt.livestudio.R;

public final class ActivityChooseStreamBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatButton btnChooseStream;

  @NonNull
  public final RecyclerView recyclerStreams;

  private ActivityChooseStreamBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatButton btnChooseStream, @NonNull RecyclerView recyclerStreams) {
    this.rootView = rootView;
    this.btnChooseStream = btnChooseStream;
    this.recyclerStreams = recyclerStreams;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityChooseStreamBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChooseStreamBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater itself never attaches; parent only supplies layout parameters, and attaching is
    // done by addView below, which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_choose_stream, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityChooseStreamBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup so that, after a break, it still holds the id of the view that
    // was not found.
    missingId: {
      id = R.id.btn_choose_stream;
      AppCompatButton btnChooseStream = rootView.findViewById(id);
      if (btnChooseStream == null) {
        break missingId;
      }

      id = R.id.recycler_streams;
      RecyclerView recyclerStreams = rootView.findViewById(id);
      if (recyclerStreams == null) {
        break missingId;
      }

      // The root is cast without a check, so bind expects a ConstraintLayout at the top of the
      // tree.
      return new ActivityChooseStreamBinding((ConstraintLayout) rootView, btnChooseStream,
          recyclerStreams);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
