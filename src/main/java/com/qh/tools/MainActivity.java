/*
 * Shows a live sound level from a bound RecordService in one TextView. onCreate binds at once if
 * RECORD_AUDIO is already granted, or asks for it and binds from the permission callback on a
 * grant. Once connected, the activity hands the service a listener that writes each amplitude into
 * the view, and onDestroy unbinds only if binding succeeded.
 */
package com.qh.tools;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.TextView;

public class MainActivity extends Activity {

    private TextView levelView;

    /**
     * True only when bindService returned true, so onDestroy never unbinds a connection that was
     * never made.
     */
    private boolean bound;

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ((RecordService.RecordBinder) service).getService().setListener(new RecordService.AmplitudeListener() {
                @Override
                public void onAmplitude(double amplitude) {
                    // Double concatenation gives text such as "40.0 dB" for an amplitude of 40.
                    levelView.setText(amplitude + " dB");
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        levelView = new TextView(this);
        setContentView(levelView);
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            bindRecordService();
        } else {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is read because only one permission is requested; an empty array
        // binds nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            bindRecordService();
        }
    }

    private void bindRecordService() {
        bound = bindService(new Intent(this, RecordService.class), connection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        if (bound) {
            unbindService(connection);
        }
        super.onDestroy();
    }
}
