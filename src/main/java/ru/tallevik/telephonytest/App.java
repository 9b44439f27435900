/*
 * Publishes the running Application statically, then builds the shared BusinessLogic, whose
 * constructor reads settings through getInstance().
 */
package ru.tallevik.telephonytest;

import android.app.Application;

public class App extends Application {
	private static App singleton; 
	public static App getInstance(){ 
		return singleton; 
	}
	private static BusinessLogic bl;
	public BusinessLogic getBusinessLogic() { return bl; }

	@Override 
	public void onCreate(){ 
		super.onCreate(); 
		singleton = this; 
		bl = new BusinessLogic();
	}
}
