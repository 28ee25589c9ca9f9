/*
 * Logs each package-install broadcast and, when the installed package matches one fixed name,
 * starts that package's launch activity.
 */
package com.zaldania.matatu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PackageInstalledReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The package name is read from the broadcast's data URI as its scheme-specific part.
        String packageName = intent.getData().getEncodedSchemeSpecificPart();
        Utils.log( "Package installed -> " + packageName );
        if (packageName.equalsIgnoreCase("com.champion.matatu")) {
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage("com.champion.matatu");
            context.startActivity(launchIntent);
        }
    }
}
