/*
 * Exercises the start step of WizardActivity in native graphics mode. It checks the contact
 * dialog's send path, the font on the step's buttons, how the transition dialog's arrow is drawn,
 * and the searching animation's lifecycle. wizard() builds the activity targeting HomeActivity
 * with Bluetooth permissions granted, so the start step is shown. The animation checks pause the
 * Choreographer so frames advance only with the simulated clock; animates() then samples
 * invalidations over a 100 ms window.
 */
package com.talritro.ageapp.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.talritro.ageapp.R;
import com.talritro.ageapp.view.widget.SearchingAnimation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowView;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EmailAndWidgetsTest {

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Whether the view is redrawn by its animation within 100 ms. */
    private static boolean animates(ShadowView view) {
        // The first 50 ms lets pending redraws run, so only invalidations in the following 100 ms
        // count.
        idle(50);
        view.clearWasInvalidated();
        idle(100);
        return view.wasInvalidated();
    }

    /** The wizard on its start step (MenuFragment), permissions granted. */
    private static ActivityController<WizardActivity> wizard() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        ActivityController<WizardActivity> c = Robolectric.buildActivity(WizardActivity.class, new Intent(app, WizardActivity.class)
                .putExtra(WizardActivity.LAUNCH_CLASS_STRING, HomeActivity.class.getName())).setup();
        idle(0);
        return c;
    }

    @Test
    public void contactThenSendStartsChooserOverMailToSupport() {
        // Confirming the contact dialog is expected to start a chooser that wraps an ACTION_SEND
        // mail addressed to support.
        WizardActivity a = wizard().get();
        a.findViewById(R.id.contactButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertArrayEquals(new String[]{"support@talritro.com"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("AgeApp support request", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void widgetsTakeTheirFontDrawTheArrowAndAnimateWithTheirScreen() {
        ActivityController<WizardActivity> c = wizard();
        WizardActivity a = c.get();
        TextView close = a.findViewById(R.id.closeButton);
        // assertSame holds only if the view uses the very Typeface instance that createFromAsset
        // returns for this path.
        Typeface font = Typeface.createFromAsset(a.getAssets(), "fonts/DejaVuSans.ttf");
        assertSame(font, close.getTypeface());
        // The sibling before the close button, which is its parent's first child, carries the same
        // font.
        assertSame(font, ((TextView) ((ViewGroup) close.getParent()).getChildAt(0)).getTypeface());

        View arrow = a.getLayoutInflater().inflate(R.layout.transition_dialog, null).findViewById(R.id.arrowView);
        // Laid out at 40 × 20 and drawn into a bitmap. The pixels must be white at (20, 4) near
        // the top centre and at (3, 19) near the bottom-left corner, and transparent at (2, 2) in
        // the top-left.
        arrow.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.EXACTLY));
        arrow.layout(0, 0, 40, 20);
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        arrow.draw(new Canvas(bitmap));
        assertEquals(Color.WHITE, bitmap.getPixel(20, 4));
        assertEquals(Color.WHITE, bitmap.getPixel(3, 19));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(2, 2));

        ShadowChoreographer.setPaused(true); // frames only as the clock moves, not run out by idling
        close.performClick();
        idle(0);
        // The close click moved the wizard to the searching step, whose animation view is now in
        // the activity.
        SearchingAnimation view = a.findViewById(R.id.searchingAnimation);
        ShadowView animation = shadowOf((View) view);
        assertTrue(animates(animation));
        // Pausing the screen stops the redraws, and resuming it restarts them.
        c.pause();
        assertFalse(animates(animation));
        c.resume();
        assertTrue(animates(animation));
        c.pause().stop().destroy();
        view.resume(); // released with its screen: stopped for good
        assertFalse(animates(animation));
    }
}
