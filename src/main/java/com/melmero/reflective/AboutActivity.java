package com.melmero.reflective;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class AboutActivity extends AppCompatActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_about);

    Utils.setupToolbar(this);

    TextView version = findViewById(R.id.version);
    TextView copyright = findViewById(R.id.copyright);
    TextView termsOfUse = findViewById(R.id.terms_of_use);
    TextView privacyPolicy = findViewById(R.id.privacy_policy);

    version.setText(getString(R.string.text_version, Utils.getAppVersion()));
    copyright.setText(getString(R.string.text_copyright, "2024"));
    // OR-ing in the underline bit keeps any paint flags the view already has.
    termsOfUse.setPaintFlags(termsOfUse.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

    termsOfUse.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent intent = new Intent(getBaseContext(), TextActivity.class);
        // TextActivity gets TYPE 0 here and TYPE 1 for the privacy policy, with SHOW_BUTTONS false
        // for both.
        intent.putExtra("TYPE", 0);
        intent.putExtra("SHOW_BUTTONS", false);
        startActivity(intent);
      }
    });

    privacyPolicy.setPaintFlags(privacyPolicy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    privacyPolicy.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent intent = new Intent(getBaseContext(), TextActivity.class);
        intent.putExtra("TYPE", 1);
        intent.putExtra("SHOW_BUTTONS", false);
        startActivity(intent);
      }
    });
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // Returning true marks the home item as handled; any other item falls through to the
      // superclass.
      case android.R.id.home:
        // Home button in the action bar / app bar
        onBackPressed();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
