/*
 * Starts AppService as soon as the system connects this accessibility service, and ignores every
 * accessibility event and interrupt.
 */
package com.calrofen.lovehunter;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

public class MyAccessibilityService extends AccessibilityService {
  @Override
  protected void onServiceConnected() {
    Intent intent = new Intent(this, AppService.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startService(intent);
  }

  @Override
  public void onAccessibilityEvent(AccessibilityEvent event) {
  }

  @Override
  public void onInterrupt() {

  }
}
