package com.syrelin.cordovalibrary;

import org.apache.cordova.CordovaActivity;

/**
 * The Cordova activity the app's screens with a web view extend.
 */
public class CordovaBaseViewActivity extends CordovaActivity {
}
