/*
 * Initializes the platform once per process from the gree_market_configuration XML resource.
 * Application.onCreate runs before any activity of the app is created, so this happens before the
 * activities call activityOnCreate.
 */
package jp.talveren.android.pf.greeapp1753.application;

import android.app.Application;

import jp.talveren.android.pf.greeapp1753.R;

import net.talveren.asdk.api.GreePlatform;

/**
 * A class representing an application.
 */
public class GreeMarketApplication extends Application  {

    /** (@inheritDoc) */
    @Override
    public void onCreate() {
        super.onCreate();
        GreePlatform.initialize(getApplicationContext(), R.xml.gree_market_configuration, null);
    }
}
