// Stand-in for the platform's media store (the "media" content provider), which Robolectric does
// not have. Starting the camera with a file:// EXTRA_OUTPUT makes the platform scan that file
// through MediaStore (Intent.migrateExtraStreamToClipData -> MediaStore.scanFile), a call into
// this provider. It answers the scan only: each file it is given gets a content uri of its own,
// content://media/external/images/media/<n>, the same one each time the same file is scanned.
package com.calbetro.stub.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {

  private final List<String> scanned = new ArrayList<>();

  /** Registers the stand-in under MediaStore.AUTHORITY for the running test or start. */
  public static void register() {
    Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
  }

  /** The scan ("scan_file"): arg is the file's path, EXTRA_STREAM out its content uri. */
  @Override
  public Bundle call(String method, String arg, Bundle extras) {
    if (!"scan_file".equals(method) || arg == null) {
      return null;
    }
    if (!scanned.contains(arg)) {
      scanned.add(arg);
    }
    Bundle out = new Bundle();
    out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, scanned.indexOf(arg) + 1));
    return out;
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
    return null;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] args) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] args) {
    return 0;
  }
}
