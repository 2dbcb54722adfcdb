// Stand-in for Google Cloud Messaging (not served by any registry): register() hands out a new
// registration id; a push intent's type travels in its "message_type" extra, plain messages by
// default.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

  public static final String MESSAGE_TYPE_MESSAGE = "gcm";

  private static GoogleCloudMessaging instance;

  public static synchronized GoogleCloudMessaging getInstance(Context context) {
    if (instance == null) {
      instance = new GoogleCloudMessaging();
    }
    return instance;
  }

  public String register(String... senderIds) throws IOException {
    return "gcm-" + UUID.randomUUID();
  }

  public String getMessageType(Intent intent) {
    String type = intent.getStringExtra("message_type");
    return type == null ? MESSAGE_TYPE_MESSAGE : type;
  }
}
