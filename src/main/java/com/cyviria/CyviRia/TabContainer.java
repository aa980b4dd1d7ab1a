/*
 * Builds a four-tab host in which each tab runs an activity of this package, found by its
 * class-name string rather than a class reference. Each tab gets a custom header view with its
 * label, and the host opens on the "Sell" tab.
 */
package com.cyviria.CyviRia;

import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

public class TabContainer extends TabActivity {
	
	private static final String[] TABS = { "Map", "Sell", "Inbox", "Settings" };
	/**
	 * Entry i is the simple class name of the activity shown under label TABS[i], so this array
	 * and TABS must keep the same length and order.
	 */
	private static final String[] ClassName = { "MapSearch", "BuySell", "Inbox", "Settings" };
	 
	String from;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.tab_container);
		
		setDefaultTab(1);
		
		TabHost tabs=getTabHost();
		
		
		for (int i = 0; i < TABS.length; i++) {
		
		TabHost.TabSpec tab = tabs.newTabSpec(TABS[i]);
		// The package is a fixed string, so renaming the package or a listed class breaks these
		// components without any compile error.
		ComponentName oneActivity = new ComponentName("com.cyviria.CyviRia","com.cyviria.CyviRia." + ClassName[i]);
		
		tab.setContent(new Intent().setComponent(oneActivity));
		tab.setIndicator(new MyTabIndicator(this, TABS[i]));
		tabs.addTab(tab); 
		}
		
		// The tag "Sell" is TABS[1], the same tab that setDefaultTab(1) names.
		tabs.setCurrentTabByTag("Sell");
		
	}

	
	/**
	 * Tab header view that inflates tab_indicator into itself and sets the label text on its
	 * tab_label view.
	 */
	public static class MyTabIndicator extends LinearLayout {
	    public MyTabIndicator(Context context, String label) {
	        super(context);
	        View tabIndicator = LayoutInflater.from(context).inflate(R.layout.tab_indicator, this);
	        final TextView tv = (TextView)tabIndicator.findViewById(R.id.tab_label);
	        tv.setText(label);
	    }	
	}	
}
