/*
 * Shows a map centred on the "lati" and "longi" double extras, marks that spot with one pin, and
 * lets the user tap to move the pin. The activity's point field holds the current choice. The
 * inner overlay class replaces point and rebuilds the marker on each tap, sharing the activity's
 * overlay list, drawable and item fields. The done button sends the chosen point back to the
 * caller as integer microdegrees.
 */
package com.cyviria.CyviRia;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

public class ChangeMapLocation extends MapActivity {
	
	Drawable drawable;
	HelloItemizedOverlay itemizedoverlay;
	OverlayItem overlayitem;
	List<Overlay> mapOverlays;
    GeoPoint point;
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.map_view);
		
		Bundle b = getIntent().getExtras();
		// Bundle.getDouble returns 0.0 for a missing key, so an absent coordinate centres the map
		// at 0.
		Double lati = b.getDouble("lati");
		Double longi = b.getDouble("longi");
		
		Button mDone = (Button) findViewById(R.id.Button01);
		mDone.setTypeface(CyviRia.fontStyle);
		
		MapView mapView = (MapView) findViewById(R.id.mapview);
		mapView.setBuiltInZoomControls(true);
		
		mapOverlays = mapView.getOverlays();
		drawable = this.getResources().getDrawable(R.drawable.curloc); 
		itemizedoverlay = new HelloItemizedOverlay(drawable);

		// GeoPoint takes coordinates in microdegrees
		point = new GeoPoint((int)(lati*1E6), (int)(longi*1E6));
		overlayitem = new OverlayItem(point, "Hola, Mundo!", "I'm in Mexico City!");

		itemizedoverlay.addOverlay(overlayitem);
		mapOverlays.add(itemizedoverlay);
		
		MapController mapController = mapView.getController();
		// animateTo pans to the marker, and setZoom then applies level 12.
		mapController.animateTo(point);
		mapController.setZoom(12);
		
		mDone.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent nameIntent = new Intent();
				// Unlike the incoming double-degree extras, these are int microdegrees, so 12.5
				// comes back as 12500000. They are returned with result code 90.
				nameIntent.putExtra("lati",point.getLatitudeE6()); 
				nameIntent.putExtra("longi", point.getLongitudeE6());
				setResult(90,nameIntent); 
                finish();
			}
		});
		
		
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	@Override 
	  protected void onDestroy() { 
	      super.onDestroy(); 
	      point =null;
	      // Clearing the list takes the pin overlay off the map view before the references are
	      // dropped.
	      mapOverlays.clear();
	      mapOverlays = null;
	      drawable = null;
	  } 
	
	/**
	 * Keeps the pin items in mOverlays. ItemizedOverlay reads them through size() and
	 * createItem(), so addOverlay has to call populate() after each add.
	 */
	private class HelloItemizedOverlay extends ItemizedOverlay{
		
		private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
		Context mContext;

		public HelloItemizedOverlay(Drawable defaultMarker) {
			
			   // boundCenterBottom sets the drawable's bounds so the bottom centre of the pin
			   // image sits on the point.
			   super(boundCenterBottom(defaultMarker));
		}
		
		public HelloItemizedOverlay(Drawable defaultMarker, Context context) {
			 super(boundCenterBottom(defaultMarker));
			  mContext = context;
			  
			}	

		@Override
		protected OverlayItem createItem(int i) {
			return mOverlays.get(i);
		}

		@Override
		public int size() {
			return mOverlays.size();			
		}
		
		// Moves the marker to the tapped location
		@Override
		public boolean onTap(GeoPoint p, MapView mapView) {
			
			// Each tap replaces the activity's point, clears every overlay on the map, and
			// installs a fresh overlay holding one item at the tapped spot. Only the latest pin is
			// drawn, and that is the point the done button returns.
			point = p;
		      mapOverlays.clear();
		      mapOverlays = mapView.getOverlays();
		      itemizedoverlay = new HelloItemizedOverlay(drawable);
		      overlayitem = new OverlayItem(point, "Hola, Mundo!", "I'm in Mexico City!");
		      itemizedoverlay.addOverlay(overlayitem);
		      mapOverlays.add(itemizedoverlay);
		  	return super.onTap(p, mapView);

		}
		
		public void addOverlay(OverlayItem overlay) { 
	       mOverlays.add(overlay);
		   populate(); 
		}
		
	}

}
