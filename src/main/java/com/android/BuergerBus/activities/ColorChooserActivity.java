/*
 * Lets the user mix a colour with red, green and blue seek bars and returns it as an int extra
 * named color. The start colour comes from the launching intent's color extra. Every bar change
 * redraws a preview bitmap, and both the Done button and Back finish with RESULT_OK and the
 * current colour.
 */
package com.android.BuergerBus.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.android.BuergerBus.R;
import com.android.BuergerBus.util.BitmapUtil;

public class ColorChooserActivity extends Activity {

  private ImageView colorPreview;
  private SeekBar sbRed;
  private SeekBar sbGreen;
  private SeekBar sbBlue;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.color_chooser);
    // get handles to the widgets
    initWidgets();
    // set the states of the widgets (if there is data to show)
    int color = getIntent().getIntExtra("color", 0xffcccccc);
    sbRed.setProgress(Color.red(color));
    sbGreen.setProgress(Color.green(color));
    sbBlue.setProgress(Color.blue(color));

    Button btnDone = (Button)findViewById(R.id.btn_done);
    btnDone.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Done reuses onBackPressed, so both exits return the same result.
        onBackPressed();
      }
    });

    // Needed because setProgress redraws through the listener only when a bar's value actually
    // changes.
    repaintColorPreview();
  }

  @Override
  public void onBackPressed() {
    Intent intent = new Intent();
    // Color.rgb sets alpha to 255, so any alpha in the incoming colour is dropped.
    intent.putExtra("color", Color.rgb(sbRed.getProgress(), sbGreen.getProgress(), sbBlue.getProgress()));
    setResult(RESULT_OK, intent);
    finish();
  }

  private void initWidgets() {
    colorPreview = (ImageView)findViewById(R.id.iv_bus_logo);

    sbRed = (SeekBar)findViewById(R.id.sb_red);
    sbRed.setOnSeekBarChangeListener(createOnDragListener());

    sbGreen = (SeekBar)findViewById(R.id.sb_green);
    sbGreen.setOnSeekBarChangeListener(createOnDragListener());

    sbBlue = (SeekBar)findViewById(R.id.sb_blue);
    sbBlue.setOnSeekBarChangeListener(createOnDragListener());
  }

  /**
   * A new listener for each bar; every one redraws from the current values of all three bars.
   */
  private SeekBar.OnSeekBarChangeListener createOnDragListener() {
    return new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        repaintColorPreview();
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {}

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {}
    };
  }

  private void repaintColorPreview() {
    int width = colorPreview.getWidth();
    int height = colorPreview.getHeight();
    // fall back to a default size before the view has been laid out
    if(width == 0) width = 300;
    if(height == 0) height = 300;
    colorPreview.setImageBitmap(BitmapUtil.drawRect(width, height,
        sbRed.getProgress(), sbGreen.getProgress(), sbBlue.getProgress()));
  }
}
