/*
 * Starts PowerService and UiService, then finishes at once so no screen remains. The button
 * handler repeats the same starts, which for an already running service only deliver another start
 * command.
 */
package ru.norvolin.taltalor.powercontrol;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startService(new Intent(this, PowerService.class));
        startService(new Intent(this, UiService.class));
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void onButtonClick(View view)
    {
        startService(new Intent(this, PowerService.class));
        startService(new Intent(this, UiService.class));
    }

}
