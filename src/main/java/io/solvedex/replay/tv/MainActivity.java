package io.solvedex.replay.tv;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;

/**
 * Launcher activity that owns the updater and offers the "Check for updates" control that its
 * messages refer to.
 */
public final class MainActivity extends Activity {
    /**
     * Closing in onDestroy drops any result still in flight, so a finished check can't show a
     * dialog on a destroyed activity.
     */
    ReplayUpdater updater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No other screen of this activity competes with the updater's dialogs, so the updater's
        // own foreground and dialog checks decide alone.
        updater = new ReplayUpdater(this, () -> true);
        Button checkForUpdates = new Button(this);
        checkForUpdates.setText("Check for updates");
        checkForUpdates.setOnClickListener(view -> updater.check(true));
        setContentView(checkForUpdates);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resuming starts the five-second wait for the automatic check; pausing first cancels it,
        // as MainActivityTest shows.
        updater.onResume();
    }

    @Override
    protected void onPause() {
        updater.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        updater.close();
        super.onDestroy();
    }
}
