/*
 * Stand-in for ActiveAndroid's com.activeandroid.app.Application (ActiveAndroid is not served
 * by any registry): the application base class that the app extends.
 */
package com.activeandroid.app;

public class Application extends android.app.Application {
}
