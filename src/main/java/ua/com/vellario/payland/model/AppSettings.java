/*
 * Holds one eagerly created AppSettings instance, shared by every caller through getInstance.
 */
package ua.com.vellario.payland.model;

import android.content.Context;

public class AppSettings {
  private static AppSettings instance = new AppSettings();

  public static AppSettings getInstance() {
    return instance;
  }

  public void load(Context ctx) {
  }

  public void write() {
  }

}
