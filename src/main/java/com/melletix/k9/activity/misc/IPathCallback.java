package com.melletix.k9.activity.misc;

/**
 * interface for getting a selected path
 */
public interface IPathCallback {
  /**
   * Callback on selected path
   * @param path selected path
   */
  void onPathChanged(String path);
}
