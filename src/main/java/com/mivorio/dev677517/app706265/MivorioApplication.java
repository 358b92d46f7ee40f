/*
 * Application subclass that installs MultiDex while the base context is attached. onCreate then
 * caches the resources and application context in static fields and touches the setup singletons
 * in a fixed order.
 */
package com.mivorio.dev677517.app706265;

import android.content.Context;
import android.content.res.Resources;

import com.squareup.a.a;

public class MivorioApplication extends AirBopApplication
{
    private static Context appContext;
    private static Resources resources = null;
    private a squareInstance;

    public MivorioApplication() {
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs here, before onCreate, so classes held in secondary dex files can be loaded during
        // startup.
        android.support.multidex.MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        squareInstance = a.a;
        resources = getResources();
        appContext = getApplicationContext();
        // Touch the singletons so they are created at startup
        AppComponent component = AppComponent.Holder.INSTANCE;

        AppSetup.init();

        AppService service = AppService.Holder.INSTANCE;
    }
}
