package com.calrofen.lovehunter;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

public class MyAccessibilityService extends AccessibilityService {
  @Override
  protected void onServiceConnected() {
    Intent intent = new Intent(AppService.context, AppService.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    AppService.context.startService(intent);
  }

  @Override
  public void onAccessibilityEvent(AccessibilityEvent event) {
  }

  @Override
  public void onInterrupt() {

  }
}
