/*
 * View binding for the leaderboard dialog layout; inflate or bind finds its close text and WebView
 * container by id.
 */
package com.taptap.sdk.leaderboard.androidx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.taptap.sdk.leaderboard.R;

/**
 * View binding of res/layout/dialog_fragment_leaderboard.xml.
 */
public final class DialogFragmentLeaderboardBinding {
  private final FrameLayout rootView;

  public final TextView leaderboardWebClose;

  public final FrameLayout webViewContainer;

  private DialogFragmentLeaderboardBinding(FrameLayout rootView, TextView leaderboardWebClose,
      FrameLayout webViewContainer) {
    this.rootView = rootView;
    this.leaderboardWebClose = leaderboardWebClose;
    this.webViewContainer = webViewContainer;
  }

  public FrameLayout getRoot() {
    return rootView;
  }

  public static DialogFragmentLeaderboardBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Inflating against parent without attaching gives the root the parent's layout params;
    // attachToParent then needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_fragment_leaderboard, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static DialogFragmentLeaderboardBinding bind(View rootView) {
    // id always holds the last lookup tried, so the exception names the first view that is
    // missing.
    int id = R.id.leaderboard_web_close;
    TextView leaderboardWebClose = rootView.findViewById(id);
    if (leaderboardWebClose != null) {
      id = R.id.web_view_container;
      FrameLayout webViewContainer = rootView.findViewById(id);
      if (webViewContainer != null) {
        // The cast throws ClassCastException when the layout's root isn't a FrameLayout.
        return new DialogFragmentLeaderboardBinding((FrameLayout) rootView, leaderboardWebClose,
            webViewContainer);
      }
    }
    // getResourceName gives the full package:id/name form of the missing id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
