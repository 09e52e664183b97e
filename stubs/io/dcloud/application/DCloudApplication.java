/* Stand-in for the uni-app host SDK (not served): the host app's Application. */
package io.dcloud.application;

import android.app.Application;

public class DCloudApplication extends Application {
}
