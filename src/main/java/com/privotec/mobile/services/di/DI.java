/*
 * Keeps one Guice injector for the whole process in rootInjector. Whichever createInjector
 * overload is called first builds it. Every later call returns that same injector and ignores its
 * arguments, and getRootInjector returns null until one has run.
 */
package com.privotec.mobile.services.di;

import android.content.Context;

import com.google.inject.Guice;
import com.google.inject.Injector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DI {
	private static Injector rootInjector = null;

	public static Injector createInjector(Context applicationContext, com.google.inject.Module... modules) {
		if(rootInjector == null) {
			List<com.google.inject.Module> modulesList = new ArrayList<com.google.inject.Module>();

			// DIModule goes first, followed by the caller's modules in their given order.
			modulesList.add(new DIModule(applicationContext));

			modulesList.addAll(Arrays.asList(modules));
			rootInjector = Guice.createInjector(modulesList);
		}
		
		return rootInjector;
		
	}

	public static Injector createInjector( com.google.inject.Module... modules) {
		if(rootInjector == null) {
			List<com.google.inject.Module> modulesList = new ArrayList<com.google.inject.Module>();

			modulesList.addAll(Arrays.asList(modules));
			rootInjector = Guice.createInjector(modulesList);
		}
		
		return rootInjector;
		
	}

	public static Injector getRootInjector() {
		return rootInjector;
	}
}
