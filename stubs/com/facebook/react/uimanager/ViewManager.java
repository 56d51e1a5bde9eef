/* Stand-in for React Native's ViewManager; this app registers none. */
package com.facebook.react.uimanager;

public abstract class ViewManager {}
