/*
 * Checks MainActivity and RecordService under Robolectric against one service instance built per
 * test. setUp makes that instance the target of any bindService call. hear feeds the shadow
 * microphone a constant sample and advances the main looper 50 ms, and the tests then read the
 * TextView text or the service's fields. tearDown destroys the service so the next test starts
 * with the microphone free.
 */
package com.qh.tools;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.media.AudioRecord;
import android.os.Looper;
import android.widget.TextView;
import java.time.Duration;
import java.util.Arrays;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Used to grant permissions and to inspect which service connections the activity has bound.
     */
    private final ShadowApplication host = shadowOf(RuntimeEnvironment.getApplication());

    /**
     * JUnit makes a new test instance per test, so each test gets its own freshly created service.
     */
    private final RecordService service = Robolectric.buildService(RecordService.class).create().get();

    @Before
    public void setUp() {
        // The host's part: Robolectric creates no bound service by itself.
        host.setComponentNameAndServiceForBindService(
                new ComponentName(service, RecordService.class), service.onBind(null));
    }

    @After
    public void tearDown() {
        service.onDestroy();
    }

    /** The microphone gives every sample as this value while the next 50 ms pass. */
    private static void hear(int sample) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                Arrays.fill(data, offset, offset + size, (short) sample);
                return size;
            }
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    @Test
    public void showsTheLevelWhileRecordAudioIsGranted() {
        host.grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView level = (TextView) shadowOf(activity).getContentView();
        // A sample of 100 must read as 40.0 dB and 1000 as 60.0 dB, so ten times the sample adds
        // 20 dB.
        hear(100);
        assertEquals("40.0 dB", level.getText().toString());
        hear(1000);
        assertEquals("60.0 dB", level.getText().toString());
    }

    @Test
    public void requestsRecordAudioAndBindsOnlyWhenTheResultGrantsIt() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] permissions = {Manifest.permission.RECORD_AUDIO};
        assertArrayEquals(permissions, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // A denied result must leave no binding, and the granted result that follows must add
        // exactly one.
        activity.onRequestPermissionsResult(0, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(host.getBoundServiceConnections().isEmpty());
        activity.onRequestPermissionsResult(0, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, host.getBoundServiceConnections().size());
    }

    @Test
    public void serviceSetsTheFieldOnlyWithAListenerAndStopsAtUnbind() {
        hear(100);
        // With no listener set, the field keeps its initial 0.0 even while sound is heard.
        assertEquals(0.0, service.amplitude, 0);
        service.setListener(level -> { });
        hear(100);
        assertEquals(40.0, service.amplitude, 0);
        AudioRecord recorder = service.recorder;
        // After unbinding, louder input must no longer change the field, and the recorder taken
        // before must be uninitialized.
        service.onUnbind(null);
        hear(1000);
        assertEquals(40.0, service.amplitude, 0);
        assertEquals(AudioRecord.STATE_UNINITIALIZED, recorder.getState());
        service.onDestroy();
        service.recorder = recorder;
        service.onCreate();
        hear(100);
        assertEquals(40.0, service.amplitude, 0);
    }

    @Test
    public void onlyOneServiceOpensTheMicrophoneUntilDestroyed() {
        RecordService second = Robolectric.buildService(RecordService.class).create().get();
        // While the first service runs, a second gets no recorder, and destroying the first clears
        // the static running flag.
        assertNull(second.recorder);
        service.onDestroy();
        assertFalse(RecordService.running);
        // Destroyed here because tearDown destroys only the shared service.
        second.onDestroy();
    }
}
