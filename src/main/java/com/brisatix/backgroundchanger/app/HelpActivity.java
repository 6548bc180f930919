package com.brisatix.backgroundchanger.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;

import com.brisatix.backgroundchanger.R;

/**
 * Help screen of the eraser: its button hands the video named by the "video_raw" extra (a
 * YouTube id) to the system's viewer; its check box turns off the eraser's automatic opening of it.
 */
public class HelpActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_activity);
        final String video = getIntent().getStringExtra("video_raw");
        findViewById(R.id.watch_video).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link is handed to whichever app handles it, usually a browser or the YouTube
                // app.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + video)));
            }
        });
        // Ticked, the eraser stops opening this screen by itself (EraserToolsFragment reads show_key).
        final SharedPreferences preferences = getSharedPreferences(getString(R.string.shared_preferences), MODE_PRIVATE);
        CheckBox dontShow = findViewById(R.id.dont_show);
        // The stored flag means "show", so the box shows its opposite; with nothing stored it is
        // showing, and the box starts unticked.
        dontShow.setChecked(!preferences.getBoolean(getString(R.string.show_key), true));
        dontShow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // Saved on every toggle; apply() writes in the background without blocking the
                // click.
                preferences.edit().putBoolean(getString(R.string.show_key), !checked).apply();
            }
        });
    }
}
