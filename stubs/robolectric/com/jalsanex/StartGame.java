// Starts the game under Robolectric, which stands in for Android here (see README): a device with
// Play services, the download service bound as Android binds it, and with -Dobb=DIR the .obb
// files in DIR placed in the app's obb folder as Play delivers them. Prints what the screen shows
// and what the engine received once it settles. Not a *Test class: the test run leaves it out.
package com.jalsanex;

import android.app.Application;

import com.google.android.gms.common.ShadowGooglePlayServicesUtil;
import com.obritra.OriginNativeActivity;
import com.obritra.ShadowOriginJNIFunctions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGooglePlayServicesUtil.class)
public class StartGame {
    @Test
    public void start() throws Exception {
        Host.device();
        Application app = RuntimeEnvironment.getApplication();
        String obbDir = System.getProperty("obb");
        File[] obbs = obbDir == null ? null : new File(obbDir).listFiles((dir, name) -> name.endsWith(".obb"));
        if (obbs != null)
            for (File obb : obbs)
                Files.copy(obb.toPath(), new File(app.getObbDir(), obb.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        Robolectric.buildActivity(OriginNativeActivity.class).setup();
        Host.settle();
        System.out.println("Screen: " + (Host.screen().isEmpty() ? "(no dialog)" : Host.screen()));
        if (ShadowToast.getTextOfLatestToast() != null)
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("Engine: " + ShadowOriginJNIFunctions.calls);
    }
}
