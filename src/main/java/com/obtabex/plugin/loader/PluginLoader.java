package com.obtabex.plugin.loader;

import android.app.Activity;
import android.content.Context;

import com.obtabex.sdk.log.SdkLogger;
import com.obtabex.sdk.net.NetUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * One adapter plug-in file, downloaded once into the app's private folder and added to the class
 * loader that loaded the library.
 */
public class PluginLoader {
	private final String fileName;

	public PluginLoader(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Downloads each file missing from the folder dirName from urlPrefix + file name, off the main
	 * thread, then adds every file there to the class loader. Returns when done.
	 */
	public static void load(Activity activity, final ArrayList loaders, String dirName, final String urlPrefix) {
		final File dir = activity.getDir(dirName, Context.MODE_PRIVATE);
		Thread downloads = new Thread(new Runnable() {
			@Override
			public void run() {
				for (Iterator iterator = loaders.iterator(); iterator.hasNext();) {
					((PluginLoader) iterator.next()).download(dir, urlPrefix);
				}
			}
		});
		downloads.start();
		try {
			downloads.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		ClassLoader classLoader = PluginLoader.class.getClassLoader();
		for (Iterator iterator = loaders.iterator(); iterator.hasNext();) {
			File file = new File(dir, ((PluginLoader) iterator.next()).fileName);
			if (file.exists()) {
				addToClassLoader(classLoader, file);
			}
		}
	}

	private void download(File dir, String urlPrefix) {
		File file = new File(dir, fileName);
		if (file.exists()) {
			return;
		}
		SdkLogger.log("download " + fileName + " from " + urlPrefix + fileName);
		byte[] data = NetUtil.getBytes(urlPrefix + fileName);
		if (data == null) {
			return;
		}
		try {
			Files.write(file.toPath(), data);
		} catch (Exception e) {
			SdkLogger.log("download " + fileName + " failed: " + e);
		}
	}

	/**
	 * On Android through BaseDexClassLoader's addDexPath, on a JVM through the loader's addURL.
	 */
	private static void addToClassLoader(ClassLoader classLoader, File file) {
		try {
			for (Class cls = classLoader.getClass(); cls != null; cls = cls.getSuperclass()) {
				for (Method method : cls.getDeclaredMethods()) {
					if (method.getName().equals("addDexPath") && method.getParameterTypes().length == 1) {
						method.setAccessible(true);
						method.invoke(classLoader, file.getPath());
						return;
					}
					if (method.getName().equals("addURL")) {
						method.setAccessible(true);
						method.invoke(classLoader, file.toURI().toURL());
						return;
					}
				}
			}
		} catch (Exception e) {
			SdkLogger.log("cannot load " + file + ": " + e);
		}
	}
}
