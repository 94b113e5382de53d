/*
 * Base activity that sets up the localized toolbar. After setContentView inflates a layout, the
 * preferred locale is applied again and the my_toolbar view becomes the action bar.
 */
package com.cylara.mobiaudit;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.NEWmobiAudit.R;

import localization.Localizer;

public class ToolbarActivity extends AppCompatActivity {

  private Toolbar toolbar;

  protected String getLocalizedString(String key) {
    return Localizer.getInstance().getString(key);
  }

  public Toolbar getToolbar() {
    return toolbar;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public void setContentView(int layoutResId) {

    super.setContentView(layoutResId);
    // Reapplied on every layout inflation so this screen uses the preferred locale.
    BaseApplication.getInstance().applyPreferredLocale();

    this.toolbar = findViewById(R.id.my_toolbar);

    // Layouts without my_toolbar get no action bar, and getToolbar then returns null.
    if (this.toolbar != null) {
      setSupportActionBar(this.toolbar);
    }

  }

}
