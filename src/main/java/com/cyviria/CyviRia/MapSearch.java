/*
 * Searches a server for products (seller mode) or for other users' searches (buyer mode) around a
 * stored location, and shows the results as markers on a Google map. Button handlers load the
 * search settings, clear the map back to a single current-location marker and start a background
 * thread. That thread posts form data, parses an XML feed and sets the shared `flag` before
 * sending a Message. The matching Handler then runs on the UI thread, re-enables the buttons and
 * either builds `mapLocations` plus a MapLocationOverlay or shows a dialog. The static
 * `lat`/`lon`, `isBuyer` and `isLocSearch` are shared by the handlers, the threads and both inner
 * overlays.
 */
package com.cyviria.CyviRia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class MapSearch extends MapActivity implements Serializable {
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog; the values only need to
	 * differ from one another.
	 */
	private static final int PROGRESS_DIALOG_KEYREG = 54;
	private static final int SEARCH_TAGS_ERROR_DIALOG = 70;
	private static final int NETWORK_ERROR_DIALOG = 79;
	private static final int NO_RESULTS_FOUND = 7070;
	
	// Result of the last search: 0 data, 1 network error, 2 no match for the keyword, 4 nothing nearby
	int flag = 0;
	/**
	 * Rows from the last search; a handler replaces it with the message payload when the search
	 * succeeds.
	 */
	List<Map<String, ?>> searchData = new LinkedList<Map<String, ?>>();
	/**
	 * Loaded as strings from the search settings row by searchOp and sent as the "range" and "top"
	 * form fields; both are null until searchOp has run once.
	 */
	String searchRange = null,searchTopNo = null;
	/**
	 * HTML text shown by SEARCH_TAGS_ERROR_DIALOG, rendered through Html.fromHtml; the handler
	 * assigns it before calling showDialog.
	 */
	String emptyField = "";
	/**
	 * Filled by getUserAccdata before the buyer-push request; handlerKey later stores keywords
	 * locally under this address.
	 */
	String email=null;
	/**
	 * Markers that MapLocationOverlay draws and hit-tests through getMapLocations; rebuilt as a
	 * new list after each successful search.
	 */
	private List<MapLocation> mapLocations = null;
	List<Overlay> mapOverlays = null;
	private MapLocationOverlay overlay = null;
	Drawable drawable = null;
	MapView mapView;
	ProgressDialog dialog = null;
	ProgressBar progressBar = null;
	EditText searchProduct = null;
	ImageButton buyerSearch = null;
	ImageButton sellerSearch = null;
	ImageButton searchBut = null;
	ImageButton changeLoc = null;

	HelloItemizedOverlay itemizedoverlay =null;
	OverlayItem overlayitem = null;
	/**
	 * Search centre in degrees, shared by every instance because they are static. currentLoc loads
	 * them, a tap in location mode moves them, and the search threads and every marker rebuild
	 * read them.
	 */
	private static Double lat = null;
	private static Double lon = null; 
	String postalCode = "";
	Thread registerKeyThread;
	/**
	 * When true, map taps move the search centre and the search button does nothing until
	 * changeLoc is pressed again.
	 */
	boolean isLocSearch = false;
	/**
	 * Cleared in onDestroy so the handlers skip UI work for messages that arrive after the
	 * activity is gone.
	 */
	boolean isActivityRunnig = false;
	Thread searchTagThread;
	Thread searchBuyerThread;
	/**
	 * False selects seller search (products), true selects buyer search (search counts); it also
	 * picks the marker image and the info-window sizing.
	 */
	boolean isBuyer = false;
	/**
	 * Milliseconds passed to HttpConnectionParams.setConnectionTimeout, which bounds only the
	 * setup of each connection.
	 */
	int timeoutConnection = 15000;
	/**
	 * HTTP objects are fields reassigned at the start of each network method, so every request
	 * builds a fresh client, post and pair list.
	 */
	HttpParams httpParameters = null;
	DefaultHttpClient client = null;
	HttpPost post = null;
	List<NameValuePair> pairs = null;
	HttpResponse response = null;
	String responseEntity = "";
	Message myMessage = null;
	Cursor cr = null;
	Geocoder geo = null;

	CyviRiaDbAdapter mDb;
	BaseFeedParser parser = null;
	List<Map<String, ?>> productData = null;


	/**
	 * Setup order matters: mDb must exist before currentLoc and getZipOfLocation read from it, and
	 * currentLoc must set lat/lon before the GeoPoint below unboxes them. It then wires the four
	 * buttons, which all funnel into searchSellersMap or searchBuyersOnMap.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDb = new CyviRiaDbAdapter(this);
		setContentView(R.layout.map_search_view);
		isActivityRunnig = true;
		currentLoc();
		getZipOfLocation();
		searchProduct = (EditText)findViewById(R.id.EditText01);

		searchBut = (ImageButton)findViewById(R.id.ImageButton01);
		changeLoc = (ImageButton)findViewById(R.id.ImageButton02);
		buyerSearch = (ImageButton)findViewById(R.id.ImageButton03);
		sellerSearch = (ImageButton)findViewById(R.id.ImageButton04);

		progressBar = (ProgressBar) findViewById(R.id.ProgressBar01);

		mapView=(MapView) findViewById(R.id.mapview);
		progressBar.setVisibility(View.GONE);

		mapView.setBuiltInZoomControls(true);

		searchBut.setBackgroundResource(R.drawable.search_glow);
		drawable = this.getResources().getDrawable(R.drawable.curloc);
		itemizedoverlay = new HelloItemizedOverlay(drawable,this);
		// GeoPoint takes microdegrees, so a latitude of 19.4326 becomes 19432600 after multiplying
		// by 1E6 and truncating to int.
		GeoPoint point = new GeoPoint((int) (lat * 1E6),(int)(lon*1E6));
		mapOverlays= mapView.getOverlays();
		overlayitem = new OverlayItem(point, "Hola, Mundo!", "I'm in Mexico City!");
		// addOverlay clears the overlay's list before adding, so this overlay always holds exactly
		// the one current-location item.
		itemizedoverlay.addOverlay(overlayitem);
		mapOverlays.add(itemizedoverlay);

		MapController mapController = mapView.getController();
		mapController.setZoom(12); // Zoon 1 is world view
		mapController.animateTo(point);

		final InputMethodManager imm = (InputMethodManager)getSystemService
		(Context.INPUT_METHOD_SERVICE); 
		// Clearing the overlays and re-adding only the current-location marker removes markers
		// from an earlier search. searchOp then reloads range and top. A seller search runs even
		// with an empty keyword, while a buyer search needs text.
		searchBut.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(isLocSearch==false){
					imm.hideSoftInputFromWindow(searchBut.getWindowToken(),0);
					mapOverlays.clear();
					drawable = getResources().getDrawable(R.drawable.curloc);
					itemizedoverlay = new HelloItemizedOverlay(drawable,MapSearch.this);
					mapOverlays= mapView.getOverlays();
					overlayitem = new OverlayItem(new GeoPoint((int) (lat * 1E6),(int)(lon*1E6)), "Hola, Mundo!", "I'm in Mexico City!");
					itemizedoverlay.addOverlay(overlayitem);
					mapOverlays.add(itemizedoverlay);
					searchOp();
					if(isBuyer==false){
						progressBar.setVisibility(View.VISIBLE);
						// All four buttons stay disabled until the handler re-enables them, so a
						// second search cannot start while this thread is still running.
						searchBut.setEnabled(false);
						changeLoc.setEnabled(false);
						buyerSearch.setEnabled(false);
						sellerSearch.setEnabled(false);
						// The HTTP calls block, so they run on this thread; the result returns to
						// the UI thread through handler.
						searchTagThread = new Thread(){
							public void run(){
								searchSellersMap(searchRange, searchProduct.getText().toString(), lat, lon);
							}
						};
						searchTagThread.start();
					}
					else if (!searchProduct.getText().toString().equalsIgnoreCase("")){
						progressBar.setVisibility(View.VISIBLE);
						searchBut.setEnabled(false);
						changeLoc.setEnabled(false);
						buyerSearch.setEnabled(false);
						sellerSearch.setEnabled(false);
						searchBuyerThread = new Thread(){
							public void run(){
								searchBuyersOnMap(searchProduct.getText().toString());
							}
						};
						searchBuyerThread.start();
					}
				}
			}
		});

		// Toggles location mode. The glow images show which mode is active, and the keyword box is
		// disabled while the user picks a new centre on the map.
		changeLoc.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(isLocSearch==false){
					isLocSearch=true;
					changeLoc.setBackgroundResource(R.drawable.man_glow);
					searchBut.setBackgroundResource(R.drawable.search);
					searchProduct.setEnabled(false);
					Toast.makeText(MapSearch.this, "Change your location and search for the products near that location",	Toast.LENGTH_LONG).show();
				}
				else{
					isLocSearch=false;
					searchBut.setBackgroundResource(R.drawable.search_glow);
					changeLoc.setBackgroundResource(R.drawable.man);
					searchProduct.setEnabled(true);
					Toast.makeText(MapSearch.this, "Done",	Toast.LENGTH_SHORT).show();
				}
			}
		});

		// Acts only when switching from seller to buyer mode; a tap while already in buyer mode
		// just reloads the settings. isBuyer becomes true before buyerhandler runs on the UI
		// thread, so the MapLocationOverlay it builds uses the buyer pin.
		buyerSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				searchOp();
				if(isBuyer==false){
					mapOverlays.clear();
					drawable = getResources().getDrawable(R.drawable.curloc);
					itemizedoverlay = new HelloItemizedOverlay(drawable,MapSearch.this);
					mapOverlays= mapView.getOverlays();
					overlayitem = new OverlayItem(new GeoPoint((int) (lat * 1E6),(int)(lon*1E6)), "Hola, Mundo!", "I'm in Mexico City!");
					itemizedoverlay.addOverlay(overlayitem);
					mapOverlays.add(itemizedoverlay);
					buyerSearch.setBackgroundResource(R.drawable.green_buyer);
					sellerSearch.setBackgroundResource(R.drawable.grey_seller);
					if(!searchProduct.getText().toString().equalsIgnoreCase("")){
						progressBar.setVisibility(View.VISIBLE);
						searchBut.setEnabled(false);
						changeLoc.setEnabled(false);
						buyerSearch.setEnabled(false);
						sellerSearch.setEnabled(false);
						searchBuyerThread = new Thread(){
							public void run(){
								searchBuyersOnMap(searchProduct.getText().toString());
							}
						};
						searchBuyerThread.start();
					}
					isBuyer=true;
				}		
			}
		});

		// Mirror of the buyer button: acts only when leaving buyer mode, and isBuyer is false
		// again before handler builds the seller overlay.
		sellerSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				searchOp();
				if(isBuyer==true){
					mapOverlays.clear();
					drawable = getResources().getDrawable(R.drawable.curloc);
					itemizedoverlay = new HelloItemizedOverlay(drawable,MapSearch.this);
					mapOverlays= mapView.getOverlays();
					overlayitem = new OverlayItem(new GeoPoint((int) (lat * 1E6),(int)(lon*1E6)), "Hola, Mundo!", "I'm in Mexico City!");
					itemizedoverlay.addOverlay(overlayitem);
					mapOverlays.add(itemizedoverlay);
					sellerSearch.setBackgroundResource(R.drawable.red_seller);
					buyerSearch.setBackgroundResource(R.drawable.grey_buyer);
					if(!searchProduct.getText().toString().equalsIgnoreCase("")){
						progressBar.setVisibility(View.VISIBLE);
						searchBut.setEnabled(false);
						changeLoc.setEnabled(false);
						buyerSearch.setEnabled(false);
						sellerSearch.setEnabled(false);
						searchTagThread = new Thread(){
							public void run(){
								searchSellersMap(searchRange, searchProduct.getText().toString(), lat, lon);
							}
						};
						searchTagThread.start();
					}
					isBuyer=false;
				}		
			}
		});
	}

	/**
	 * Runs on a background thread. It posts range, top, keywords and coordinates to
	 * dis-product.php. For a non-blank keyword it also posts the keyword, postal code and
	 * coordinates to search.php. The result list is then read from the products XML file through
	 * BaseFeedParser. The outcome is reported to handler as flag 0 (list), 2 (nothing for this
	 * keyword), 4 (blank keyword and nothing nearby) or 1 (any exception).
	 */
	private void searchSellersMap (String range, String keyword, Double latitude, Double longitude){    
		myMessage = new Message();
		httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters,timeoutConnection);
		client = new DefaultHttpClient(httpParameters);                
		post = new HttpPost(CyviRia.CyviRiaURL + "dis-product.php");          
		responseEntity = "";
		Log.w("lat, lon, range and top",latitude+", "+longitude+", "+range+", "+searchTopNo);
		try { 
			pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("range",range));
			pairs.add(new BasicNameValuePair("top", searchTopNo));
			pairs.add(new BasicNameValuePair("keywords",keyword));
			pairs.add(new BasicNameValuePair("lati", Double.toString(latitude)));
			pairs.add(new BasicNameValuePair("longi", Double.toString(longitude)));
			post.setEntity(new UrlEncodedFormEntity(pairs));
			response = client.execute(post);             
			responseEntity = EntityUtils.toString(response.getEntity());
			responseEntity = responseEntity.trim();
			// The inner catch makes a failure in the second request or in parsing also report flag
			// 1.
			try{
				if(!keyword.trim().equalsIgnoreCase("")){
					// The postal code is refreshed here because location mode may have moved
					// lat/lon since onCreate.
					getZipOfLocation();
					httpParameters = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(httpParameters,timeoutConnection);
					client = new DefaultHttpClient(httpParameters);                
					post = new HttpPost(CyviRia.CyviRiaURL + "search.php");
					pairs = new ArrayList<NameValuePair>();
					pairs.add(new BasicNameValuePair("keyword",keyword));
					pairs.add(new BasicNameValuePair("zipcode", postalCode));
					pairs.add(new BasicNameValuePair("latitude", Double.toString(latitude)));
					pairs.add(new BasicNameValuePair("longitude", Double.toString(longitude)));
					post.setEntity(new UrlEncodedFormEntity(pairs));
					response = client.execute(post);
					responseEntity = EntityUtils.toString(response.getEntity());
				}
				// Results come from this fixed file address rather than from the bodies of the
				// POST responses.
				parser = new BaseFeedParser(CyviRia.CyviRiaURL + "files/productsDetails.xml");
				productData = parser.parse();
				if((productData.size()==0)){
					Log.w("in size","size");
				}
				// An empty map prints as "{}", so a feed whose first entry has no fields counts as
				// no data, just like an empty list.
				if((productData.size()==0)||(productData.get(0).toString().equalsIgnoreCase("{}"))){
					if(!keyword.trim().equalsIgnoreCase("")){
						Log.w("in 2","2");
						// Whether the keyword was blank decides which dialog the handler shows: a
						// blank search that finds nothing reports flag 4 instead of 2.
						flag=2;
						myMessage.obj = "No data";
						handler.sendMessage(myMessage);
					}
					else{
						flag=4;
						myMessage.obj = "error";
						handler.sendMessage(myMessage);
					}
				}
				else{
					Log.w("in 0","0");
					flag=0;
					myMessage.obj = productData;
					handler.sendMessage(myMessage);
				}   
			}catch (Exception e){
				Log.w("in 1","1");
				flag=1;
				myMessage.obj = "error";
				handler.sendMessage(myMessage);
			}
		}catch (Exception e){  
			Log.w("in 1111","1");
			flag=1;
			myMessage.obj = "error";
			handler.sendMessage(myMessage);
		} 
	}

	/**
	 * Created during activity construction, so its messages are handled on the main thread, where
	 * the views may be touched.
	 */
	private Handler handler = new Handler() {
		@Override 
		public void handleMessage(Message msg) { 

			searchTagThread.interrupt();

			if(isActivityRunnig){
				progressBar.setVisibility(View.GONE);
				searchBut.setEnabled(true);
				changeLoc.setEnabled(true);
				buyerSearch.setEnabled(true);
				sellerSearch.setEnabled(true);
				// Cleared before replacement, so an error leaves no stale rows behind.
				searchData.clear();
				if(flag==0){
					// Only the flag 0 branch puts a List into msg.obj; for the other flags msg.obj
					// is a String and is not cast.
					searchData = (List<Map<String, ?>>) msg.obj;
					mapLocations=new ArrayList<MapLocation>();
					// Each row is expected to carry all eleven keys, with LATITUDE and LONGITUDE
					// parsable as doubles. The order of constructor arguments must match
					// MapLocation's parameter list.
					if((searchData.size()!=0)&&(!searchData.get(0).toString().equalsIgnoreCase("{}"))){
						for (int i= 0; i<searchData.size(); i++){
							mapLocations.add(new MapLocation(
									searchData.get(i).get("PRODUCT_NAME").toString(), 
									Double.parseDouble(searchData.get(i).get("LATITUDE").toString()), 
									Double.parseDouble(searchData.get(i).get("LONGITUDE").toString()), 
									searchData.get(i).get("PRODUCT_ID").toString(), 
									searchData.get(i).get("KEYWORDS").toString(), 
									searchData.get(i).get("PRICE").toString(), 
									searchData.get(i).get("COMMENTS").toString(), 
									searchData.get(i).get("DATE").toString(), 
									searchData.get(i).get("IMAGE").toString(), 
									searchData.get(i).get("THUMB").toString(),
									searchData.get(i).get("EMAIL").toString()
									));
						}
						// The map is rebuilt with the current-location marker first and the result
						// overlay added after it, so the bubbles draw on top.
						mapOverlays.clear();
						overlayitem = new OverlayItem(
								new GeoPoint((int) (lat * 1E6),(int)(lon*1E6)), "Hola, Mundo!", "I'm in Mexico City!");
						itemizedoverlay.addOverlay(overlayitem);
						mapOverlays.add(itemizedoverlay);

						// The constructor reads isBuyer at this moment to choose the bubble or
						// green pin image.
						overlay = new MapLocationOverlay();
						mapView.getOverlays().add(overlay);
						mapView.getController().setZoom(12);
						mapView.getController().setCenter(
								new GeoPoint((int) (lat * 1E6),(int)(lon*1E6)));
					}
				}
				else if(flag==1){
					showDialog(NETWORK_ERROR_DIALOG);
				}
				else if(flag==2){
					// emptyField must be set before showDialog, because onCreateDialog reads it
					// when it builds the dialog.
					emptyField = "<b>Your search matched no results</b><br><br>You can choose to get notified when what you want appears on map.";
					showDialog(SEARCH_TAGS_ERROR_DIALOG);
				}
				else if(flag==4){
					showDialog(NO_RESULTS_FOUND);
				}
			}
		} 
	};

	/**
	 * Runs on a background thread and reloads the settings itself. The server answers "TRUE" when
	 * results exist, and the rows are then parsed from the search XML file. Any other answer gives
	 * flag 2. An exception, including get(0) on an empty list, gives flag 1.
	 */
	private void searchBuyersOnMap (String keyword){    
		myMessage = new Message();
		httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters,timeoutConnection);
		client = new DefaultHttpClient(httpParameters);                
		post = new HttpPost(CyviRia.CyviRiaURL + "get-search.php");          
		responseEntity = "";
		try { 
			searchOp();
			pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("keyword",keyword));
			pairs.add(new BasicNameValuePair("range",searchRange));
			pairs.add(new BasicNameValuePair("top", searchTopNo));
			pairs.add(new BasicNameValuePair("latitude", Double.toString(lat)));
			pairs.add(new BasicNameValuePair("longitude", Double.toString(lon)));
			post.setEntity(new UrlEncodedFormEntity(pairs));
			response = client.execute(post);             
			responseEntity = EntityUtils.toString(response.getEntity());
			responseEntity = responseEntity.trim();
			if(responseEntity.equalsIgnoreCase("TRUE")){
				try{
					parser = new BaseFeedParser(CyviRia.CyviRiaURL + "files/search.xml");
					productData = parser.parseBuyerSearch(this);
					if(productData.get(0).toString().equalsIgnoreCase("{}")){
						flag=2;
						myMessage.obj = "No data";
						buyerhandler.sendMessage(myMessage);
					}
					else{
						flag=0;
						myMessage.obj = productData;
						buyerhandler.sendMessage(myMessage);
					}
				}catch (Exception e){
					flag=1;
					myMessage.obj = "error";
					buyerhandler.sendMessage(myMessage);
				}
			}
			else{
				flag=2;
				myMessage.obj = "No data";
				buyerhandler.sendMessage(myMessage);
			}
		}catch (Exception e){
			flag=1;
			myMessage.obj = "error";
			buyerhandler.sendMessage(myMessage); 
		} 
	}

	/**
	 * Counterpart of handler for buyer results. Only flags 0 and 1 change the map or show a
	 * dialog; for flag 2 it just re-enables the controls and clears searchData.
	 */
	private Handler buyerhandler = new Handler() {
		@Override 
		public void handleMessage(Message msg) { 

			searchBuyerThread.interrupt();

			if(isActivityRunnig){
				progressBar.setVisibility(View.GONE);
				searchBut.setEnabled(true);
				changeLoc.setEnabled(true);
				buyerSearch.setEnabled(true);
				sellerSearch.setEnabled(true);
				searchData.clear();
				if(flag==0){
					searchData = (List<Map<String, ?>>) msg.obj;
					mapLocations=new ArrayList<MapLocation>();
					if((searchData.size()!=0)&&(!searchData.get(0).toString().equalsIgnoreCase("{}"))){
						for (int i= 0; i<searchData.size(); i++){
							// Only the name and coordinates matter for buyer markers: a row with
							// COUNT 3 becomes "Searched for 3 times", and the unused product
							// fields are empty strings.
							mapLocations.add(new MapLocation(
									"Searched for "+searchData.get(i).get("COUNT").toString()+" times",
									Double.parseDouble(searchData.get(i).get("LATITUDE").toString()), 
									Double.parseDouble(searchData.get(i).get("LONGITUDE").toString()), 
									"", 
									"", 
									"", 
									"", 
									"", 
									"", 
									"",
									""
									));
						}
						mapOverlays.clear();
						overlayitem = new OverlayItem(
								new GeoPoint((int) (lat * 1E6),(int)(lon*1E6)), "Hola, Mundo!", "I'm in Mexico City!");
						itemizedoverlay.addOverlay(overlayitem);
						mapOverlays.add(itemizedoverlay);

						overlay = new MapLocationOverlay();
						mapView.getOverlays().add(overlay);
						mapView.getController().setZoom(12);
						mapView.getController().setCenter(
								new GeoPoint((int) (lat * 1E6),(int)(lon*1E6)));
					}
				}
				else if(flag==1){
					showDialog(NETWORK_ERROR_DIALOG);
				}
			}
		} 
	};


	/**
	 * Read by MapLocationOverlay on every draw and tap; it is null until a search succeeds, and
	 * the overlay is only created after that.
	 */
	public List<MapLocation> getMapLocations() {
		return mapLocations;
	}

	public MapView getMapView() {
		return mapView;
	}

	/**
	 * MapActivity requires this; false because the map never shows a route.
	 */
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Draws one marker per map location and an info window above the selected one. Tapping a
	 * marker selects it, and drawing the window records its bounds in left/top/right/bottom and
	 * sets flag to 1. In seller mode, a later tap inside those bounds opens the product detail
	 * screen.
	 */
	public class MapLocationOverlay extends Overlay {

		private MapLocation selectedMapLocation;
		private Paint innerPaint, borderPaint, textPaint, smallTextPaint;
		Point selDestinationOffset;
		int INFO_WINDOW_HEIGHT;
		int INFO_WINDOW_WIDTH;
		float bottom,top,right,left = 0;
		/**
		 * Separate from the activity's flag: 1 means the stored window bounds come from a drawn
		 * info window, and 0 means they are stale.
		 */
		int flag = 0;

		/**
		 * Small icon drawn in the lower-right corner of each info window.
		 */
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.smallbutton);
		private Bitmap bubbleIcon, shadowIcon;


		/**
		 * Pixel offsets of the first text line from the window's top-left corner.
		 */
		int TEXT_OFFSET_X = 10;
		int TEXT_OFFSET_Y = 20;
		Point screenCoords;
		RectF hitTestRecr;
		int infoWindowOffsetX;
		int infoWindowOffsetY;
		RectF infoWindowRect;

		/**
		 * Each new overlay decodes its images once; the marker image depends on isBuyer when the
		 * overlay is created.
		 */
		public MapLocationOverlay() {   
			screenCoords = new Point();
			hitTestRecr = new RectF();
			if (bubbleIcon != null) {
				bubbleIcon.recycle();
				shadowIcon.recycle();
			}
			if(!isBuyer){
				bubbleIcon = BitmapFactory
				.decodeResource(getResources(), R.drawable.bubble); 
			}
			else{
				bubbleIcon = BitmapFactory
				.decodeResource(getResources(), R.drawable.greenpin);
			}
			shadowIcon = BitmapFactory
			.decodeResource(getResources(), R.drawable.shadow);

		}


		/**
		 * The tap is first tested against the last drawn info window, and only in seller mode does
		 * a hit open OtherProductView with that location's data. The tap is then hit-tested
		 * against the markers. Returning true when a marker was hit consumes the tap.
		 */
		@Override
		public boolean onTap(GeoPoint p, MapView mapView) {
			screenCoords = new Point();
			hitTestRecr = new RectF();
			if(flag==0){
				bottom = 0;
				top = 0;	
				right = 0;
				left = 0;
			}
			else{
				hitTestRecr.set(left,top, right ,bottom);

				mapView.getProjection().toPixels(p, screenCoords);
				if(!isBuyer){
					if (hitTestRecr.contains(screenCoords.x, screenCoords.y)) {
						Intent i = new Intent(getBaseContext(),com.cyviria.CyviRia.OtherProductView.class);
						i.putExtra("ProductData", (Serializable) selectedMapLocation.getProductData());
						startActivity(i);
					} 
				}
			}
			// Records whether a window was showing so the map is redrawn and the window erased
			// even when this tap selects nothing.
			final boolean isRemovePriorPopup = selectedMapLocation != null; 

			selectedMapLocation = getHitMapLocation(mapView, p);

			if (isRemovePriorPopup || selectedMapLocation != null) { 
				mapView.invalidate();
			}
			// With no selection, the stored window bounds no longer match anything drawn, so the
			// next tap skips the window test.
			if(selectedMapLocation==null){
				flag=0;
			}
			return selectedMapLocation != null;
		}



		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			drawMapLocations(canvas, mapView, shadow); 
			drawInfoWindow(canvas, mapView, shadow);
		}


		/**
		 * Returns the first location, in list order, whose marker image contains the tap. The box
		 * has the marker's bottom-centre on the point: for a 40x50 marker at pixel (200,300) it
		 * spans (180,250)-(220,300), so a tap at (210,280) hits.
		 */
		private MapLocation getHitMapLocation(MapView mapView, GeoPoint tapPoint) {

			MapLocation hitMapLocation = null;

			hitTestRecr = new RectF();  
			screenCoords = new Point(); 

			Iterator<MapLocation> iterator = getMapLocations().iterator();

			MapLocation testLocation;
			while (iterator.hasNext()) {  
				testLocation = iterator.next();

				mapView.getProjection().toPixels(testLocation.getPoint(),
						screenCoords); 

				hitTestRecr.set(-bubbleIcon.getWidth() / 2, -bubbleIcon.getHeight(),
						bubbleIcon.getWidth() / 2, 0);  

				hitTestRecr.offset(screenCoords.x, screenCoords.y);
				// screenCoords held the marker's pixel a moment ago, so the tap must be projected
				// again on every pass before the test.
				mapView.getProjection().toPixels(tapPoint, screenCoords);

				if (hitTestRecr.contains(screenCoords.x, screenCoords.y)) {
					hitMapLocation = testLocation;  
					break; 
				}
			}

			return hitMapLocation; 
		} 

		/**
		 * MapView calls draw twice per frame, first with shadow true and then false, so shadows
		 * end up beneath every marker. The shadow's left edge sits on the point, while the marker
		 * is centred on it.
		 */
		private void drawMapLocations(Canvas canvas, MapView mapView,                                   
				boolean shadow) {           

			Iterator<MapLocation> iterator = getMapLocations().iterator();           

			MapLocation mapLocation;       

			// Reuse the same Point object to avoid allocations.
			Point screenCoords = new Point();

			while (iterator.hasNext()) {
				mapLocation = iterator.next(); 
				mapView.getProjection().toPixels(mapLocation.getPoint(), screenCoords); 
				if (shadow) {
					canvas.drawBitmap(shadowIcon, screenCoords.x,
							screenCoords.y - shadowIcon.getHeight(), null);
				} else {
					canvas.drawBitmap(bubbleIcon,
							screenCoords.x - bubbleIcon.getWidth() / 2,
							screenCoords.y - bubbleIcon.getHeight(), null);        
				} 
			}
		}

		/**
		 * Sizes the window from the name length. In seller mode a 15-character name gets 180 px,
		 * and anything over 30 gets 280 px. Buyer mode then overrides this: "Searched for 3 times"
		 * is 20 characters, so it gets 240 px. The height is always 60.
		 */
		private void drawInfoWindow(Canvas canvas, MapView mapView, boolean shadow) { 

			if (selectedMapLocation != null && !shadow) {
				selDestinationOffset = new Point(); 
				mapView.getProjection().toPixels(selectedMapLocation.getPoint(),
						selDestinationOffset); 

				if (selectedMapLocation.getName().length() <= 10){ 
					INFO_WINDOW_WIDTH = 130;
					INFO_WINDOW_HEIGHT = 60;
				}
				else if (selectedMapLocation.getName().length() > 10 && selectedMapLocation.getName().length() <= 20){
					INFO_WINDOW_WIDTH = 180;
					INFO_WINDOW_HEIGHT = 60;
				}

				else if (selectedMapLocation.getName().length() > 20 && selectedMapLocation.getName().length() <= 25){
					INFO_WINDOW_WIDTH = 220;
					INFO_WINDOW_HEIGHT = 60;
				}

				else if (selectedMapLocation.getName().length() > 25 && selectedMapLocation.getName().length() <= 30){
					INFO_WINDOW_WIDTH = 260;
					INFO_WINDOW_HEIGHT = 60;
				}
				else {
					INFO_WINDOW_WIDTH = 280;
					INFO_WINDOW_HEIGHT = 60;
				}

				if(isBuyer){
					if (selectedMapLocation.getName().length() <= 19){
						INFO_WINDOW_WIDTH = 190;
						INFO_WINDOW_HEIGHT = 60;
					}
					else if (selectedMapLocation.getName().length() > 19 && selectedMapLocation.getName().length() <= 25){
						INFO_WINDOW_WIDTH = 240;
						INFO_WINDOW_HEIGHT = 60;
					}

					else if (selectedMapLocation.getName().length() > 25 && selectedMapLocation.getName().length() <= 30){
						INFO_WINDOW_WIDTH = 260;
						INFO_WINDOW_HEIGHT = 60;
					}

					else if (selectedMapLocation.getName().length() > 25 && selectedMapLocation.getName().length() <= 30){
						INFO_WINDOW_WIDTH = 280;
						INFO_WINDOW_HEIGHT = 60;
					}
					else if (selectedMapLocation.getName().length() > 30 ){
						INFO_WINDOW_WIDTH = 300;
						INFO_WINDOW_HEIGHT = 60;
					}
				}
				// The window is centred over the point and sits on top of the marker. For a point
				// at (200,300), width 180 and a 50 px marker, it spans (110,190)-(290,250).
				infoWindowRect = new RectF(0, 0, INFO_WINDOW_WIDTH, INFO_WINDOW_HEIGHT);
				infoWindowOffsetX = selDestinationOffset.x - INFO_WINDOW_WIDTH / 2;
				infoWindowOffsetY = selDestinationOffset.y-INFO_WINDOW_HEIGHT-bubbleIcon.getHeight();
				infoWindowRect.offset(infoWindowOffsetX, infoWindowOffsetY);

				// Draw inner info window
				canvas.drawRoundRect(infoWindowRect, 5, 5, getInnerPaint());

				// Draw border for info window
				canvas.drawRoundRect(infoWindowRect, 5, 5, getBorderPaint());	

				//Taps activated.
				flag=1;

				if(!isBuyer){
					canvas.drawText(selectedMapLocation.getName(), infoWindowOffsetX
							+ TEXT_OFFSET_X, infoWindowOffsetY + TEXT_OFFSET_Y,
							getTextPaint());
					canvas.drawText("$"+selectedMapLocation.getPrice(),
							infoWindowOffsetX + TEXT_OFFSET_X, infoWindowOffsetY
							+ TEXT_OFFSET_Y + 20, getSmallTextPaint());

				}
				else{
					canvas.drawText(selectedMapLocation.getName(),
							infoWindowOffsetX + TEXT_OFFSET_X,
							infoWindowOffsetY + TEXT_OFFSET_Y, getTextPaint());
				}

				// Places the icon 30 px in from the window's right and bottom edges.
				canvas.drawBitmap(bmp, infoWindowRect.right-30, infoWindowRect.bottom-30,null);

				// Saves the drawn bounds for the hit test in onTap on the next tap.
				bottom = infoWindowRect.bottom;
				left = infoWindowRect.left;
				right = infoWindowRect.right;
				top = infoWindowRect.top;               
			} 
		}

		/**
		 * Each paint is created on first use and reused on every later draw; alpha 225 leaves the
		 * gray fill slightly see-through.
		 */
		public Paint getInnerPaint() {
			if (innerPaint == null) {
				innerPaint = new Paint();
				innerPaint.setARGB(225, 75, 75, 75); // gray
				innerPaint.setAntiAlias(true);
			}
			return innerPaint;
		}

		public Paint getBorderPaint() {
			if (borderPaint == null) {
				borderPaint = new Paint();
				borderPaint.setARGB(255, 255, 255, 255);
				borderPaint.setAntiAlias(true);
				borderPaint.setStyle(Paint.Style.STROKE);
				borderPaint.setStrokeWidth(2);
			}
			return borderPaint;
		}

		public Paint getTextPaint() {
			if (textPaint == null) {
				textPaint = new Paint();
				textPaint.setARGB(255, 255, 255, 255);
				textPaint.setTextSize(18);
				textPaint.setAntiAlias(true);
			}
			return textPaint;
		}
		public Paint getSmallTextPaint() {
			if (smallTextPaint == null) {
				smallTextPaint = new Paint();
				smallTextPaint.setARGB(255, 255, 255, 255);
				smallTextPaint.setTextSize(10); 
				smallTextPaint.setAntiAlias(true); 
			}
			return smallTextPaint;
		}
	}

	/**
	 * The activity calls this once per id and reuses the returned dialog until removeDialog is
	 * called; an unknown id yields null.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if(id==NETWORK_ERROR_DIALOG){
			dialog =  new AlertDialog.Builder(MapSearch.this)	
			.setIcon(android.R.drawable.ic_dialog_alert) 
			.setTitle("Attention") 
			.setMessage("A network error has occurred.") 
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {							
				public void onClick(DialogInterface dialog, int whichButton){
					dialog.dismiss();	
				} 
			} )
			.create();

		}
		else if(id==PROGRESS_DIALOG_KEYREG){
			// Also kept in the field, so the activity holds a reference to the progress dialog it
			// shows during keyword registration.
			MapSearch.this.dialog = new ProgressDialog(MapSearch.this);	 
			MapSearch.this.dialog.setMessage("Please wait while loading...");
			MapSearch.this.dialog.setIndeterminate(true);
			MapSearch.this.dialog.setCancelable(false);
			dialog = MapSearch.this.dialog;
		}
		else if(id==SEARCH_TAGS_ERROR_DIALOG){
			dialog =  new AlertDialog.Builder(MapSearch.this)	
			.setTitle("Attention") 
			.setMessage(Html.fromHtml(emptyField))
			.setCancelable(false)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {							
				// Accepting shows the progress dialog and registers the typed keywords on a
				// background thread with spaces removed; handlerKey dismisses the dialog when the
				// reply arrives.
				public void onClick(DialogInterface dialog, int id){
					dialog.dismiss();
					showDialog(PROGRESS_DIALOG_KEYREG);
					registerKeyThread = new Thread(){
						public void run(){
							updateInKeywordTable(searchProduct.getText().toString().replace(" ", ""));
						}
					};
					registerKeyThread.start();
				} 

			} )
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {							
				public void onClick(DialogInterface dialog, int id){
					dialog.dismiss();	
					// Removing the dialog discards the cached instance, so the next showDialog
					// builds it again from the current emptyField.
					removeDialog(SEARCH_TAGS_ERROR_DIALOG);
				}
			} )

			.create();
		}
		else if(id==NO_RESULTS_FOUND){
			dialog =  new AlertDialog.Builder(MapSearch.this)	
			.setTitle("No results found!") 
			.setMessage("No products are currently registered near your location.\nBe a trendsetter and make a post.")
			.setCancelable(false)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {							
				public void onClick(DialogInterface dialog, int id){
					dialog.dismiss();
				} 
			} )
			.create();
		}

		return dialog;	
	}

	/**
	 * Runs on a background thread. It reads the account email from the local database, then posts
	 * it with the keywords to buyer-push.php. A trimmed reply of "TRUE" reports "successful"; any
	 * other reply or exception, including a failed database read, reports "error".
	 */
	private void updateInKeywordTable (String keywords){    
		if(keywords.contains(" ")){
			keywords.replace(" ", "");
		}
		myMessage = new Message();
		httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters,timeoutConnection);
		client = new DefaultHttpClient(httpParameters);                
		post = new HttpPost(CyviRia.CyviRiaURL + "buyer-push.php");          
		responseEntity = "";
		try { 
			getUserAccdata();
			pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("email",email));
			pairs.add(new BasicNameValuePair("keywords",keywords));
			post.setEntity(new UrlEncodedFormEntity(pairs));
			response = client.execute(post);             
			responseEntity = EntityUtils.toString(response.getEntity());
			responseEntity = responseEntity.trim();
			if(responseEntity.equalsIgnoreCase("TRUE")){
				myMessage.obj = "successful";
				handlerKey.sendMessage(myMessage);
			}
			else {
				myMessage.obj = "error";
				handlerKey.sendMessage(myMessage);
			} 

		}catch (Exception e){
			myMessage.obj = "error";
			handlerKey.sendMessage(myMessage);
		} 
	}

	/**
	 * On success it stores the keywords locally. If rows already exist for this email, the new
	 * ones are appended; otherwise all stored push tags are deleted first. Text such as
	 * "shoes,bags" is split into two rows, "shoes" and "bags", taken from the text box with its
	 * spaces intact.
	 */
	private Handler handlerKey = new Handler() {
		@Override 
		public void handleMessage(Message msg) { 

			registerKeyThread.interrupt();

			if(isActivityRunnig){
				try{
					// dismissDialog throws when the dialog is not showing; the empty catch ignores
					// that case.
					dismissDialog(PROGRESS_DIALOG_KEYREG);
				}catch(Exception e){

				}
				if(msg.obj.toString().equalsIgnoreCase("successful")){
					mDb.open();
					cr = mDb.fetchBuyerKeywordData(email);
					if(cr.getCount()>0){
						if(searchProduct.getText().toString().contains(",")){
							String[] temp = searchProduct.getText().toString().split(",");
							for(int j=0;j<temp.length;j++){
								mDb.createBuyerKeyword (temp[j], email);
							}
						}
						else{
							mDb.createBuyerKeyword (searchProduct.getText().toString(), email);
						}
					}
					else{
						mDb.deleteAllBuyerPushTags();
						if(searchProduct.getText().toString().contains(",")){
							String[] temp = searchProduct.getText().toString().split(",");
							for(int j=0;j<temp.length;j++){
								mDb.createBuyerKeyword (temp[j], email);
							}
						}
						else{
							mDb.createBuyerKeyword (searchProduct.getText().toString(), email);
						}
					}
					cr.close();
					mDb.close();
				}
				else {
					showDialog(NETWORK_ERROR_DIALOG);
				}
			}
		}

	};

	/**
	 * Reads the email from account row 1; if that row is missing, getString throws, and the caller
	 * reports it as an error.
	 */
	public void getUserAccdata(){
		mDb.open();
		cr = mDb.fetchUserAccData(1);
		mDb.close();
		cr.moveToFirst();
		email = cr.getString(cr.getColumnIndexOrThrow("email"));
		cr.close();
	}

	/**
	 * Loads the stored location from row 1. A stored latitude of exactly 0 sets both coordinates
	 * to 0 without reading lon. This must run before any GeoPoint is built from lat/lon.
	 */
	private void currentLoc(){
		mDb.open();
		cr = mDb.fetchCurLocData(1);
		cr.moveToFirst();
		double tempData = 0;
		if(cr.getDouble(cr.getColumnIndexOrThrow("lat"))==tempData){
			lat = tempData;
			lon = tempData;
		}
		else{
			lat=cr.getDouble(cr.getColumnIndexOrThrow("lat"));
			lon=cr.getDouble(cr.getColumnIndexOrThrow("lon"));
		}
		cr.close();
		mDb.close();
	}

	/**
	 * Loads range and top from settings row 1; it is called before each search so later changes to
	 * the settings take effect.
	 */
	private void searchOp(){
		mDb.open();
		cr = mDb.fetchSearchSetting(1);
		cr.moveToFirst();
		searchRange = cr.getString(cr.getColumnIndexOrThrow("range"));
		searchTopNo = cr.getString(cr.getColumnIndexOrThrow("top"));
		cr.close();
		mDb.close();
	}

	/**
	 * Asks the Geocoder for up to five addresses at lat/lon and keeps the first non-null postal
	 * code. It leaves postalCode as "" when there are no addresses, none has a code, or the lookup
	 * throws IOException. The call blocks while the lookup runs.
	 */
	private void getZipOfLocation (){
		geo = new Geocoder(getBaseContext(), Locale.getDefault());
		postalCode = "";
		try {
			List<Address> addressResult = 
				geo.getFromLocation(lat, lon, 5);

			if (!addressResult.isEmpty()) {
				for(int i=0 ; i<addressResult.size(); i++){
					Address ad = addressResult.get(i);
					if(ad.getPostalCode()!=null){
						postalCode = ad.getPostalCode();
						break;
					}
				}
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Clearing isActivityRunnig makes the three handlers ignore any result that arrives after
	 * destruction.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		isActivityRunnig = false;
		handler.removeCallbacks(searchTagThread);
		handlerKey.removeCallbacks(registerKeyThread);
		buyerhandler.removeCallbacks(searchBuyerThread);
		System.gc();
	}

	/**
	 * Holds at most one item, because addOverlay clears the list first; boundCenterBottom anchors
	 * the marker image's bottom-centre on the point. populate must follow every change so
	 * ItemizedOverlay re-reads the items through size and createItem.
	 */
	public class HelloItemizedOverlay extends ItemizedOverlay<OverlayItem> {
		private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
		private Context mContext;

		public HelloItemizedOverlay(Drawable defaultMarker,Context context) {
			super(boundCenterBottom(defaultMarker));
			mContext = context;
		}

		public void addOverlay(OverlayItem overlay) {

			mOverlays.clear();

			mOverlays.add(overlay);
			populate();
		}

		@Override
		protected OverlayItem createItem(int i) {
			return mOverlays.get(i);
		}

		@Override
		public int size() {
			return mOverlays.size();
		}

		/**
		 * Tapping the current-location marker explains its purpose, except in location mode, where
		 * taps move the centre instead.
		 */
		@Override
		protected boolean onTap(int index) {
			if(!isLocSearch){
				AlertDialog.Builder dialog = new AlertDialog.Builder(MapSearch.this);
				dialog.setTitle("Current Location");
				dialog.setMessage("All products will be searched w.r.t to this location");
				dialog.show();
			}
			return true;
		}

		/**
		 * In location mode each tap clears every overlay, including search results, and places one
		 * marker at the tapped point. It then converts the point back to degrees (latitudeE6
		 * 19432600 becomes 19.4326), and the next search uses that point as its centre.
		 */
		@Override
		public boolean onTap(GeoPoint p, MapView mapView) {
			if(isLocSearch){
				mapOverlays.clear();
				mapOverlays= mapView.getOverlays();
				HelloItemizedOverlay itemizedoverlay = new HelloItemizedOverlay(drawable,getBaseContext());
				OverlayItem overlayitem= new OverlayItem(p, "Hola, Mundo!", "I'm in Mexico City!");
				itemizedoverlay.addOverlay(overlayitem);
				mapOverlays.add(itemizedoverlay);
				lat = p.getLatitudeE6()/1E6;
				lon = p.getLongitudeE6()/1E6;
				Log.w("lat and lon", String.valueOf(lat)+" ,"+String.valueOf(lon));
			}
			return super.onTap(p, mapView);
		}
	}
}
