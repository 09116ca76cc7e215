/*
 * Shows the demo_screen layout when created; it keeps no state and has no other logic.
 */
package com.sytenia.geardev.musiccontroller;

import android.app.Activity;
import android.os.Bundle;

public class DemoActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.demo_screen);

    }
}
