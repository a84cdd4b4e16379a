/*
 * Application subclass extending MultiDexApplication; onCreate only runs the superclass setup.
 */
package br.com.dalrinex.kradio;

import androidx.multidex.MultiDexApplication;

public class MDexApplication extends MultiDexApplication {
    @Override
    public void onCreate() {
        super.onCreate();
    }

}
