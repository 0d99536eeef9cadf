package com.melrefen.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  /**
   * Plugins must be registered before super.onCreate builds the bridge.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {

    // امکان ارتباط با کد جاوا اسکریپت
    registerPlugin(IntentPlugin.class);
    registerPlugin(VideoPlayer.class);

    // شروع کپاسیتور
    super.onCreate(savedInstanceState);
  }
}
