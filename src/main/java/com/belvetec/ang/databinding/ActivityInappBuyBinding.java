/*
 * Holds typed references to the activity_inapp_buy layout's LinearLayout root, its three nested
 * LinearLayout containers and three TextViews, so callers avoid repeated findViewById lookups.
 * Both inflate overloads end in bind, which looks up each view once and builds the binding only
 * when all six are present.
 */
package com.belvetec.ang.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.belvetec.ang.R;

public final class ActivityInappBuyBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot to meet the ViewBinding contract.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout infoContainer;

  @NonNull
  public final LinearLayout infoContainer2;

  @NonNull
  public final LinearLayout infoContainer3;

  @NonNull
  public final TextView tvDonated;

  @NonNull
  public final TextView tvDonated2;

  @NonNull
  public final TextView tvDonated3;

  /**
   * Private, so instances come only from bind, after every view has been checked non-null.
   */
  private ActivityInappBuyBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout infoContainer, @NonNull LinearLayout infoContainer2,
      @NonNull LinearLayout infoContainer3, @NonNull TextView tvDonated,
      @NonNull TextView tvDonated2, @NonNull TextView tvDonated3) {
    this.rootView = rootView;
    this.infoContainer = infoContainer;
    this.infoContainer2 = infoContainer2;
    this.infoContainer3 = infoContainer3;
    this.tvDonated = tvDonated;
    this.tvDonated2 = tvDonated2;
    this.tvDonated3 = tvDonated3;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityInappBuyBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityInappBuyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false because inflating with attach set to true would return the parent rather than
    // the layout's own root, which bind needs. Attaching is done by hand below instead.
    View root = inflater.inflate(R.layout.activity_inapp_buy, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityInappBuyBinding bind(@NonNull View rootView) {
    // Each lookup stores its ID here first, so leaving the labeled block by break leaves id naming
    // the missing view. For example, if tv_donated is absent, the first three lookups succeed and
    // the error names tv_donated.
    int id;
    missingId: {
      id = R.id.info_container;
      LinearLayout infoContainer = (LinearLayout) rootView.findViewById(id);
      if (infoContainer == null) {
        break missingId;
      }

      id = R.id.info_container2;
      LinearLayout infoContainer2 = (LinearLayout) rootView.findViewById(id);
      if (infoContainer2 == null) {
        break missingId;
      }

      id = R.id.info_container3;
      LinearLayout infoContainer3 = (LinearLayout) rootView.findViewById(id);
      if (infoContainer3 == null) {
        break missingId;
      }

      id = R.id.tv_donated;
      TextView tvDonated = (TextView) rootView.findViewById(id);
      if (tvDonated == null) {
        break missingId;
      }

      id = R.id.tv_donated2;
      TextView tvDonated2 = (TextView) rootView.findViewById(id);
      if (tvDonated2 == null) {
        break missingId;
      }

      id = R.id.tv_donated3;
      TextView tvDonated3 = (TextView) rootView.findViewById(id);
      if (tvDonated3 == null) {
        break missingId;
      }

      // Reached only when all six lookups succeeded. The cast assumes the layout's root is a
      // LinearLayout.
      return new ActivityInappBuyBinding((LinearLayout) rootView, infoContainer, infoContainer2,
          infoContainer3, tvDonated, tvDonated2, tvDonated3);
    }
    // Converts the numeric ID to its resource name so the error is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
