/*
 * Sets up process-wide services when the app starts and exposes them through a static instance.
 * onCreate starts Crashlytics, stores the instance, builds the preferences helper, configures the
 * image loader and then applies the chosen language; the helper must exist before
 * changeLang(getLocale()) because both use it. The Volley request queue and the SQLite database
 * are created lazily on first request and reused.
 */
package com.calbetro.wellet.common;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.crashlytics.android.Crashlytics;
import com.calbetro.wellet.database.DBHelper;
import com.calbetro.wellet.utils.SharedPreferencesHelper;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import io.fabric.sdk.android.Fabric;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class WelletApplication extends Application {

  private static WelletApplication sInstance;
  private SharedPreferencesHelper mSharedPrefHelper;
  private int currentLanguage;
  private DisplayImageOptions options;
  private RequestQueue requestQueue;
  private Uri fileUri;
  SQLiteDatabase sqlDb;
  SimpleDateFormat sdf;

  /**
   * Returns null until onCreate has run.
   */
  public static WelletApplication getApplication() {
    return sInstance;
  }

  public RequestQueue getRequestQueue() {
    if (requestQueue == null) {
      requestQueue = Volley.newRequestQueue(this);
    }
    return requestQueue;
  }

  public SharedPreferencesHelper getSharedPreferencesHelper() {
    return mSharedPrefHelper;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    Fabric.with(this, new Crashlytics());

    sInstance = this;
    mSharedPrefHelper = new SharedPreferencesHelper(this);
    initImageLoader(this);
    changeLang(getLocale());
  }

  public void saveLocale(String lang) {
    mSharedPrefHelper.setString(SharedPreConstant.LANGUAGE, lang);
  }

  /**
   * A saved LANGUAGE preference wins; otherwise the device language maps to Korean, Chinese or
   * Japanese and anything else to English. Example: a French device with nothing saved gets "en";
   * with "ko" saved it gets "ko" whatever the device uses.
   */
  public String getLocale() {
    String language = Locale.ENGLISH.getLanguage();
    Locale locale = getResources().getConfiguration().locale;
    if (Locale.KOREAN.getLanguage().equals(locale.getLanguage())) {
      language = Locale.KOREAN.getLanguage();
    } else if (Locale.CHINESE.getLanguage().equals(locale.getLanguage())) {
      language = Locale.CHINESE.getLanguage();
    } else if (Locale.JAPANESE.getLanguage().equals(locale.getLanguage())) {
      language = Locale.JAPANESE.getLanguage();
    }

    return mSharedPrefHelper.getString(SharedPreConstant.LANGUAGE, language);
  }

  /**
   * An empty code returns before any change, so sdf stays as it was, null if never set. Otherwise
   * it saves the code, makes it the default locale, rebuilds the yyyy.MM.dd formatter and updates
   * the base resources so later string lookups use it.
   */
  public void changeLang(String lang) {
    if (lang.equalsIgnoreCase(""))
      return;
    Locale myLocale = new Locale(lang);
    saveLocale(lang);
    Locale.setDefault(myLocale);
    sdf = new SimpleDateFormat("yyyy.MM.dd", myLocale);
    Configuration config = new Configuration();
    config.locale = myLocale;
    getBaseContext().getResources().updateConfiguration(config,
        getBaseContext().getResources().getDisplayMetrics());
  }

  public SimpleDateFormat getSdf() {
    return sdf;
  }

  public void setTakePicture(Uri fileUri) {
    this.fileUri = fileUri;
  }

  public Uri getFileUri() {
    return fileUri;
  }

  public DisplayImageOptions getOptions() {
    return options;
  }

  /**
   * Builds the shared display options (500 ms fade-in, memory and disc caching) and initializes
   * the global ImageLoader with them: a weak memory cache capped at 2 * 1024 * 1024 = 2,097,152
   * bytes, three loader threads below normal priority, and a disc cache of up to 50 MB and 500
   * files.
   */
  public void initImageLoader(Context context) {

    /*************************************************************************
     * IMAGELOADER CONFIG
     ***********************************************************************/

    options = new DisplayImageOptions.Builder()
        .cacheInMemory(true)
        .displayer(new FadeInBitmapDisplayer(500)).cacheOnDisc(true).build();

    ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
        getApplicationContext()).defaultDisplayImageOptions(options)
        .memoryCache(new WeakMemoryCache()).memoryCacheSize(2 * 1024 * 1024)
        .threadPoolSize(3).threadPriority(Thread.NORM_PRIORITY - 2)
        .discCacheSize(50 * 1024 * 1024).discCacheFileCount(500).build();
    ImageLoader.getInstance().init(config);
  }

  public void displayImage(String uri, ImageView imageView) {
    ImageLoader.getInstance().displayImage(uri, imageView, options);
  }

  public Bitmap loadImageSync(String uri) {
    return ImageLoader.getInstance().loadImageSync(uri, options);
  }

  /**
   * Opens WEL.db at schema version 1 once and keeps the writable handle for the life of the
   * process.
   */
  public SQLiteDatabase getSqlDb() {
    if (sqlDb == null) {
      DBHelper dbHelper = new DBHelper(this, "WEL.db", null, 1);
      sqlDb = dbHelper.getWritableDatabase();
    }
    return sqlDb;
  }

  /**
   * Only stored by the setter; it is not derived from getLocale.
   */
  public int getCurrentLanguage() {
    return currentLanguage;
  }

  public void setCurrentLanguage(int currentLanguage) {
    this.currentLanguage = currentLanguage;
  }

}
