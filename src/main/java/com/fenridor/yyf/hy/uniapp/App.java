/*
 * Calls XLog.init with its defaults when the process starts, before any activity or plug-in code
 * runs.
 */
package com.fenridor.yyf.hy.uniapp;

import android.app.Application;

import com.elvishew.xlog.XLog;

/**
 * The app: the plug-ins log through XLog, which must be initialised before any of them runs.
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        XLog.init();
    }
}
