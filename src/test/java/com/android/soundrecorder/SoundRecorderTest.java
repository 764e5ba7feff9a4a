package com.android.soundrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SoundRecorderTest {
    @Test
    public void opensBoundToTheService() {
        ServiceController<RecorderService> service = Robolectric.buildService(RecorderService.class).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), RecorderService.class),
                service.get().onBind(null));
        ActivityController<SoundRecorder> controller = Robolectric.buildActivity(SoundRecorder.class).setup();
        ShadowLooper.idleMainLooper();
        SoundRecorder activity = controller.get();
        TextView timer = activity.findViewById(R.id.txt_timer);
        assertEquals("00:00.0", timer.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_record).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_list).getVisibility());
    }
}
