/*
 * Binds the item_streams row, exposing its root layout and the single text view for a stream
 * entry. inflate creates the row and passes it to bind. bind requires the text view and throws
 * with its resource name if it is absent. The root is also exposed as txtConstraintlayout.
 */
package com.android.wt.livestudio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.android.wt.livestudio.R;

public final class ItemStreamsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout txtConstraintlayout;

  @NonNull
  public final AppCompatTextView txtItemStream;

  private ItemStreamsBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout txtConstraintlayout, @NonNull AppCompatTextView txtItemStream) {
    this.rootView = rootView;
    this.txtConstraintlayout = txtConstraintlayout;
    this.txtItemStream = txtItemStream;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemStreamsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemStreamsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only provides layout parameters. When attachToParent is true, parent must be non-null
    // for addView.
    View root = inflater.inflate(R.layout.item_streams, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemStreamsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Taken from the root by a cast rather than by id lookup. The only check that can break out
      // of this block is the text-view lookup below.
      ConstraintLayout txtConstraintlayout = (ConstraintLayout) rootView;

      id = R.id.txt_item_stream;
      AppCompatTextView txtItemStream = rootView.findViewById(id);
      if (txtItemStream == null) {
        break missingId;
      }

      // rootView fills both the root and txtConstraintlayout, so the two references are the same
      // object.
      return new ItemStreamsBinding((ConstraintLayout) rootView, txtConstraintlayout, txtItemStream);
    }
    // Reached only when txt_item_stream is missing; the resource name in the message identifies
    // that id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
