// Stand-in for the OAID library's DeviceIdentifier (com.github.gzuliyujiang.oaid): the vendors' id
// services are not rebuilt; registering the application is accepted.
package com.github.gzuliyujiang.oaid;

import android.app.Application;

public final class DeviceIdentifier {

    private DeviceIdentifier() {
    }

    public static void register(Application application) {
    }
}
