// Stand-in for the third-party gallery picker's screen, which no served package holds: a plain
// screen with its title; the picker's answer is what a user's pick hands back to the caller.
package com.nguyenhoanglam.imagepicker.ui.imagepicker;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class ImagePickerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView title = new TextView(this);
        title.setText(getIntent().getStringExtra("imageTitle"));
        // Shows only the title and sets no result, unlike the real picker.
        setContentView(title);
    }
}
