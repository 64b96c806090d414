/*
 * Turns an implicit service Intent into an explicit one by asking the PackageManager which
 * installed services match it. It accepts the result only when exactly one service matches. The
 * new Intent is a copy of the original with its component set to that service's package and class.
 */
package ch.torsatec.mdc.common.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * Helper methods for Service-Binding
 * 
 */
public final class ServiceIntent {

    /**
     * Search to @param aIntentFilter and then creates an Explicit-Intent from this full qualified Intent.
     * Can be used to bind to a service of an 3rd-party APP with an unknown package-name.
     * 
     * @param aIntentFilter
     *            name of the Intent-Filter to search for
     * @return null when Implicit-Intent
     *         matches no available Service or null when ambiguities exist
     */
    public static Intent createExplicitFromImplicitIntent(Context aContext, Intent aIntentFilter) {
        // Retrieve all services that can match the given intent
        PackageManager pm = aContext.getPackageManager();
        // Flags 0 asks for matching services without extra metadata. The list can contain services
        // from any installed package.
        List<ResolveInfo> resInfo = pm.queryIntentServices(aIntentFilter, 0);

        // Make sure only one match was found
        if (resInfo == null || resInfo.size() != 1) {
            // Both no match and several matches give null, so callers must check for null before
            // binding. Two apps declaring the same filter therefore make the lookup fail instead
            // of picking one.
            return null;
        }

        // Get component info and create ComponentName
        ResolveInfo serviceInfo = resInfo.get(0);
        String packageName = serviceInfo.serviceInfo.packageName;
        String className = serviceInfo.serviceInfo.name;
        // The package name and class name come from the matched service's own ServiceInfo, so the
        // target is found without knowing the package beforehand.
        ComponentName component = new ComponentName(packageName, className);

        // Create a new intent. Use the old one for extras and such reuse
        Intent explicitIntent = new Intent(aIntentFilter);

        // Set the component to be explicit
        explicitIntent.setComponent(component);

        // The returned Intent is a new object, and the Intent passed in keeps no component.
        return explicitIntent;
    }

    private ServiceIntent() {
        // to avoid instantiation
    }


}
