/*
 * Binds the activity_login layout. It holds references to the version label, the display-name
 * input, the sign-in and choose-stream buttons and the title texts. inflate creates the tree and
 * delegates to bind. bind checks each required id in turn and throws on the first that is absent.
 * Successful binding therefore guarantees every public field is non-null.
 */
package com.android.wt.livestudio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;

import com.android.wt.livestudio.R;

public final class ActivityLoginBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatTextView appVersion;

  @NonNull
  public final Button chooseStream;

  @NonNull
  public final AppCompatEditText displayName;

  /**
   * A ConstraintLayout Guideline is a positioning aid that is not drawn, yet bind still requires
   * it to exist in the layout.
   */
  @NonNull
  public final Guideline horCenter;

  @NonNull
  public final Button signIn;

  @NonNull
  public final AppCompatTextView txtDemo;

  @NonNull
  public final AppCompatTextView txtWatchTogether;

  private ActivityLoginBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatTextView appVersion, @NonNull Button chooseStream,
      @NonNull AppCompatEditText displayName, @NonNull Guideline horCenter, @NonNull Button signIn,
      @NonNull AppCompatTextView txtDemo, @NonNull AppCompatTextView txtWatchTogether) {
    this.rootView = rootView;
    this.appVersion = appVersion;
    this.chooseStream = chooseStream;
    this.displayName = displayName;
    this.horCenter = horCenter;
    this.signIn = signIn;
    this.txtDemo = txtDemo;
    this.txtWatchTogether = txtWatchTogether;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root receives no layout parameters from a container and
    // stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout parameters here. Attaching happens through addView, which needs
    // a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    int id;
    // Every failed lookup breaks out of this block with id still set to the missing view's id,
    // skipping the constructor call.
    missingId: {
      id = R.id.app_version;
      AppCompatTextView appVersion = rootView.findViewById(id);
      if (appVersion == null) {
        break missingId;
      }

      id = R.id.choose_stream;
      Button chooseStream = rootView.findViewById(id);
      if (chooseStream == null) {
        break missingId;
      }

      id = R.id.display_name;
      AppCompatEditText displayName = rootView.findViewById(id);
      if (displayName == null) {
        break missingId;
      }

      id = R.id.hor_center;
      Guideline horCenter = rootView.findViewById(id);
      if (horCenter == null) {
        break missingId;
      }

      id = R.id.sign_in;
      Button signIn = rootView.findViewById(id);
      if (signIn == null) {
        break missingId;
      }

      id = R.id.txt_demo;
      AppCompatTextView txtDemo = rootView.findViewById(id);
      if (txtDemo == null) {
        break missingId;
      }

      id = R.id.txt_watch_together;
      AppCompatTextView txtWatchTogether = rootView.findViewById(id);
      if (txtWatchTogether == null) {
        break missingId;
      }

      // The unchecked cast means the layout's top element must be a ConstraintLayout, or binding
      // fails with a ClassCastException.
      return new ActivityLoginBinding((ConstraintLayout) rootView, appVersion, chooseStream,
          displayName, horCenter, signIn, txtDemo, txtWatchTogether);
    }
    // The resource name, in package:type/name form, makes the failure message identify the view
    // rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
