// Part of the Android host that Robolectric plays, not of the app. Robolectric's own TabHost and
// TabSpec shadows are fakes (the tab bar is looked up in the activity instead of the TabHost, and no
// tab is added to it); these shadows replace them with nothing, so the platform's TabHost runs as it
// does on a device. robolectric.properties names them for every test and for the start.
package com.dornetix.footPoint.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
