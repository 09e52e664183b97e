/* Stand-in for the uni-app host SDK (not served): a native module; the host sets its SDK instance before calling its JS methods. */
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.AbsSDKInstance;

public abstract class UniModule {
    public AbsSDKInstance mUniSDKInstance;
}
