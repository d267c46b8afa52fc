/*
 * Checks that the manifest's launcher activity waits three seconds on the main looper and then
 * starts WizardActivity with HomeActivity as its target.
 */
package com.talritro.ageapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.talritro.ageapp.view.HomeActivity;
import com.talritro.ageapp.view.WizardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherOpensWizardTargetingHomeAfterThreeSeconds() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.talritro.ageapp");
        // The class comes from the package's launch intent, so the test follows whatever launcher
        // the manifest declares.
        Class<?> launcher = Class.forName(launch.getComponent().getClassName());
        ActivityController<?> controller = Robolectric.buildActivity((Class) launcher, launch).setup();

        // Nothing has started at 2900 ms. The next 100 ms reach 3000 ms, by which point the wizard
        // intent must have been issued, carrying HomeActivity's class name as the target extra.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent started = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(WizardActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(HomeActivity.class.getName(), started.getStringExtra(WizardActivity.LAUNCH_CLASS_STRING));
    }
}
