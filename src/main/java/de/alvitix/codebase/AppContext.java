package de.alvitix.codebase;

import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Die Application-Klasse der App (im Manifest eingetragen). Stellt den Anwendungskontext für
 * Klassen ohne eigenen Kontext bereit und richtet beim Start den Image Loader ein.
 * 
 */
public class AppContext extends Application {

	/**
	 * Wird in onCreate gesetzt, also bevor die erste Activity erzeugt wird.
	 */
	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();

		// Der Image Loader muss genau einmal initialisiert werden, bevor ein Screen displayImage
		// aufruft. Die Standardkonfiguration lädt http(s)-, file-, assets- und
		// "drawable://"-URIs.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		}
	}

	/**
	 * Gibt den Anwendungskontext zurück.
	 * 
	 * @return Der Kontext der Application
	 */
	public static Context getContext() {
		return context;
	}
}
