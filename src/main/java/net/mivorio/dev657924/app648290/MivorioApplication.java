package net.mivorio.dev657924.app648290;

import android.content.Context;
import android.content.res.Resources;

import com.squareup.a.a;

public class MivorioApplication extends AirBopApplication {

	private static Context appContext;
	private static Resources resources;
	public static Resources getAppResources() {
		return resources;
	}
	
	private a squareInstance;
	private static MivorioApplication instance;
	public static MivorioApplication getInstance() {
		return instance;
	}
	
	@Override
	protected void attachBaseContext(Context base)
	{
		// MultiDex must be installed here, before onCreate, so that classes in the secondary dex
		// files can be loaded.
		super.attachBaseContext(base);
		// Set here, not in onCreate: content providers are created before onCreate runs.
		instance = this;
		// MultiDex
		android.support.multidex.MultiDex.install(this);
	}	
	
	@Override
	public void onCreate() {
		super.onCreate();
		squareInstance = a.a;
		// Cached statically so getAppResources works without a Context; it stays null until
		// onCreate has run.
		resources = getResources();
		appContext = getApplicationContext();
		
		// touch the singletons so they are created at startup
		ServiceRegistry serviceRegistry = ServiceRegistry.Holder.INSTANCE;
		
		AppInitializer.initialize();
		
		SettingsRegistry settingsRegistry = SettingsRegistry.Holder.INSTANCE;
	}

}
