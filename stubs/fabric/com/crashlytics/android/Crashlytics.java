// Stand-in for Crashlytics (not served by any registry): the crash-report kit, which reports
// nothing here.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
