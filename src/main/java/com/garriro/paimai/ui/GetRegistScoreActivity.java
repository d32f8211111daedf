/*
 * Screen whose onCreate only runs the base setup and sets no layout.
 */
package com.garriro.paimai.ui;

import android.os.Bundle;

public class GetRegistScoreActivity extends BaseActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

  }

}
