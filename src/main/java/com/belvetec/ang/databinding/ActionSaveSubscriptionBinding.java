/*
 * Gives typed access to the views of the action_save_subscription layout: a FrameLayout root
 * holding one MaterialButton. Both inflate overloads inflate the layout and pass the result to
 * bind, and callers can also call bind on a view they inflated themselves.
 */
package com.belvetec.ang.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.belvetec.ang.R;

public final class ActionSaveSubscriptionBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton buttonSaveSubscription;

  private ActionSaveSubscriptionBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialButton buttonSaveSubscription) {
    this.rootView = rootView;
    this.buttonSaveSubscription = buttonSaveSubscription;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActionSaveSubscriptionBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActionSaveSubscriptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates unattached and adds the view below, so passing attachToParent true needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.action_save_subscription, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActionSaveSubscriptionBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup breaks out of this block to the shared error path, which reports the missing
    // ID by its resource name.
    missingId: {
      id = R.id.button_save_subscription;
      MaterialButton buttonSaveSubscription = ViewBindings.findChildViewById(rootView, id);
      if (buttonSaveSubscription == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the given root is not a FrameLayout.
      return new ActionSaveSubscriptionBinding((FrameLayout) rootView, buttonSaveSubscription);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
