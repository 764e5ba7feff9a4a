/*
 * Opens the main recording screen against a real RecorderService and checks how it first appears.
 * It expects the application's receiver for finished media scans, two bound service connections
 * plus a started service, a timer at zero in the bundled number font, and visible record and list
 * buttons.
 */
package com.android.soundrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SoundRecorderTest {
    private Application mApp;
    private RecorderService mService;

    @Before
    public void bindRecorderService() {
        mApp = RuntimeEnvironment.getApplication();
        mService = Robolectric.buildService(RecorderService.class).create().get();
        // Binding to RecorderService returns the real service's binder, so the screen talks to
        // mService rather than getting no binder.
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, RecorderService.class), mService.onBind(null));
    }

    @Test
    public void opensWithTimerButtonsAndBoundService() {
        boolean scanReceiver = false;
        for (ShadowApplication.Wrapper wrapper : shadowOf(mApp).getRegisteredReceivers()) {
            // One registered receiver with the action is enough.
            scanReceiver |= wrapper.intentFilter.hasAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        }
        assertTrue("the application delegate listens for finished scans", scanReceiver);

        SoundRecorder activity = Robolectric.buildActivity(SoundRecorder.class).setup().get();
        // Runs the work posted during setup, so the bindings and the first timer text are in
        // place.
        ShadowLooper.idleMainLooper();

        // the screen and its record list
        assertEquals(2, shadowOf(mApp).getBoundServiceConnections().size());
        // Besides binding, the screen also starts the service, which keeps the service alive on
        // its own apart from those bindings.
        assertEquals(RecorderService.class.getName(),
                shadowOf(mApp).getNextStartedService().getComponent().getClassName());
        TextView timer = activity.findViewById(R.id.txt_timer);
        assertEquals("00:00.0", timer.getText().toString());
        // The timer uses fontnumber.ttf from the app's assets.
        assertEquals(Typeface.createFromAsset(activity.getAssets(), "fontnumber.ttf"), timer.getTypeface());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_record).getVisibility());
        assertTrue(activity.findViewById(R.id.btn_record).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_list).getVisibility());
    }
}
