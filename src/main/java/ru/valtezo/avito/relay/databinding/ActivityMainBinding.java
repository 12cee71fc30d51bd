/*
 * Wraps the activity_main layout so its six views are reached through typed fields instead of
 * repeated id lookups. Both inflate overloads build the view tree and pass it to bind. bind looks
 * each required child up by id in a fixed order and stops at the first one that is absent.
 */
package ru.valtezo.avito.relay.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.valtezo.avito.relay.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView connectionStatus;

  @NonNull
  public final TextView notificationAccessStatus;

  @NonNull
  public final Button openNotificationAccess;

  @NonNull
  public final EditText pairingCode;

  @NonNull
  public final TextView previewStatus;

  @NonNull
  public final Button sendTest;

  private ActivityMainBinding(@NonNull ScrollView rootView, @NonNull TextView connectionStatus,
      @NonNull TextView notificationAccessStatus, @NonNull Button openNotificationAccess,
      @NonNull EditText pairingCode, @NonNull TextView previewStatus, @NonNull Button sendTest) {
    this.rootView = rootView;
    this.connectionStatus = connectionStatus;
    this.notificationAccessStatus = notificationAccessStatus;
    this.openNotificationAccess = openNotificationAccess;
    this.pairingCode = pairingCode;
    this.previewStatus = previewStatus;
    this.sendTest = sendTest;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // The parent is null and attachToParent is false, so the root gets no layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated unattached and then added by hand below; a caller passing
    // attachToParent as true must also pass a non-null parent.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // id keeps the last id looked up, so after a break it names the view that was not found.
    int id;
    // Each failed lookup breaks out of this block, skipping the constructor and reaching the
    // exception with id still set.
    missingId: {
      id = R.id.connectionStatus;
      TextView connectionStatus = ViewBindings.findChildViewById(rootView, id);
      if (connectionStatus == null) {
        break missingId;
      }

      id = R.id.notificationAccessStatus;
      TextView notificationAccessStatus = ViewBindings.findChildViewById(rootView, id);
      if (notificationAccessStatus == null) {
        break missingId;
      }

      id = R.id.openNotificationAccess;
      Button openNotificationAccess = ViewBindings.findChildViewById(rootView, id);
      if (openNotificationAccess == null) {
        break missingId;
      }

      id = R.id.pairingCode;
      EditText pairingCode = ViewBindings.findChildViewById(rootView, id);
      if (pairingCode == null) {
        break missingId;
      }

      id = R.id.previewStatus;
      TextView previewStatus = ViewBindings.findChildViewById(rootView, id);
      if (previewStatus == null) {
        break missingId;
      }

      id = R.id.sendTest;
      Button sendTest = ViewBindings.findChildViewById(rootView, id);
      if (sendTest == null) {
        break missingId;
      }

      // The cast assumes the layout's root element is a ScrollView; a different root type throws
      // ClassCastException here.
      return new ActivityMainBinding((ScrollView) rootView, connectionStatus,
          notificationAccessStatus, openNotificationAccess, pairingCode, previewStatus, sendTest);
    }
    // The numeric id is turned into its resource name so the exception message points to the
    // missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
