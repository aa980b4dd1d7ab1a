/*
 * Shows a product's location and nearby search results on a Google map. onCreate reads the search
 * settings and the chosen product's coordinates from the local database, marks that point with a
 * pin, then starts a worker thread that posts the search to the server and parses the product XML
 * feed. The worker records a status in flag and passes the parsed rows to handler. On the UI
 * thread, handler turns them into MapLocation objects and adds a MapLocationOverlay. That overlay
 * draws a bubble per result and an info window for the tapped one, and opens the product's detail
 * screen when the open window is tapped.
 */
package com.cyviria.CyviRia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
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

public class RegisterProductOnMap extends MapActivity implements Serializable {
	
	Cursor cr;
    CyviRiaDbAdapter mDb;    	
    String searchRange,searchTopNo;
	String product_id,keyword;
    /**
     * Coordinates in decimal degrees, filled by searchOp. They are used both for the initial pin
     * and as the search centre sent to the server; being static, they are shared by every instance
     * of this activity.
     */
    private static double lat, lon;
    Thread searchTagThread;
    MapView mapView;
    /**
     * Status written by the worker thread before it sends its message: 0 means the feed parsed, 1
     * means the request or the parse threw. The handler reads it to decide whether msg.obj is a
     * result list.
     */
    int flag=0;
    List<Map<String,?>> productSearchData = new LinkedList<Map<String,?>>();
    /**
     * Cleared in onDestroy so that a reply arriving after the screen closes does no UI work.
     */
    boolean isActivityRunnig=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDb = new CyviRiaDbAdapter(this);
        setContentView(R.layout.map_tab);
        isActivityRunnig=true;
        mapView = (MapView) findViewById(R.id.mapview);
        
        // Must run before the pin and the thread are set up, because both read lat, lon and the
        // search fields it fills.
        searchOp();
        
        mapView.setBuiltInZoomControls(true);
        /* Use a custom image as the marker */
        Drawable drawable = getResources().getDrawable(R.drawable.greenpin);
        HelloItemizedOverlay itemizedoverlay = new HelloItemizedOverlay(drawable,this);
        GeoPoint point;

        
		// GeoPoint takes integer microdegrees: a latitude of 19.4326 becomes (int) 19432600.0 =
		// 19432600, and the cast drops any remaining fraction.
		point = new GeoPoint(
				(int) (lat*1.0E6), 
				(int) (lon*1.0E6));
		List<Overlay> mapOverlays = mapView.getOverlays();
	       
			OverlayItem overlayitem = new OverlayItem(point, "Hola, Mundo!", "I'm in Mexico City!");

			itemizedoverlay.addOverlay(overlayitem);
			mapOverlays.add(itemizedoverlay);
			MapController mapController = mapView.getController(); 
			mapController.setZoom(12); 
			mapController.animateTo(point);
		        		
        // The network call runs off the UI thread, and its results reach the map only through
        // handler.
        searchTagThread=new Thread(){ 
    		public void run() { 
    			searchTagOnMap( searchRange,product_id, keyword, lat,lon); 
    		} 
     }; 
     
     searchTagThread.start(); 
    
    }
    
    

    
    /**
     * Runs on the worker thread. It sends the search parameters as a form-encoded POST, then loads
     * results from the productsDetails.xml feed and sends handler a message: the parsed list on
     * success, or the string error with flag set to 1 when either step throws.
     */
    private void searchTagOnMap( String range, String prodId, String keyword, Double latitude, Double longitude) {
		Message myMessage=new Message();

		//set the connection timeout for 15 seconds
		HttpParams httpParameters = new BasicHttpParams(); 
		int timeoutConnection = 15000; 
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection); 
		DefaultHttpClient hc = new DefaultHttpClient(httpParameters);

		HttpPost postMethod=new HttpPost(CyviRia.CyviRiaURL + "dis-product.php");
		try {
			List<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("product_id",prodId));
			nameValuePairs.add(new BasicNameValuePair("range",range));
			nameValuePairs.add(new BasicNameValuePair("top",searchTopNo));
			nameValuePairs.add(new BasicNameValuePair("keywords",keyword));
			nameValuePairs.add(new BasicNameValuePair("lati",Double.toString(latitude)));
			nameValuePairs.add(new BasicNameValuePair("longi",Double.toString(longitude)));
			postMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = hc.execute(postMethod);  
			// The reply is read and trimmed, but the results shown come from the XML feed fetched
			// next, so the feed is parsed only after the POST has completed.
			EntityUtils.toString(response.getEntity()).trim();
			
		    // parse the product details xml
		
		      try{
				  // Each parsed row is a map keyed by names such as PRODUCT_NAME, LATITUDE and
				  // LONGITUDE, which the handler reads.
				  BaseFeedParser parser = new BaseFeedParser(CyviRia.CyviRiaURL + "files/productsDetails.xml");
				  List<Map<String,?>> productData = parser.parse();
				  myMessage.obj=productData;
				  handler.sendMessage(myMessage);

		      }
		      catch(Exception e)
		      {
				// flag is set before sendMessage because the handler reads it as soon as the
				// message is dispatched.
				flag=1;
				myMessage.obj="error";
				handler.sendMessage(myMessage);		    		  
		      }
		      
			
		} catch (Exception e) {
			flag=1;
			myMessage.obj="error";
			handler.sendMessage(myMessage);	 
		}
	} 
    
    /**
     * Runs on the UI thread that created it, so the overlays and the map controller are changed
     * only here.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        {
			        	searchTagThread.interrupt();
        	if(isActivityRunnig)
        	{	
        		
        		// Empties the previous result list before it is replaced by the new one.
        		productSearchData.clear();
				 
				 if(flag==0)
				 {
					 // The cast holds only when flag is 0; on failure obj is the String error.
					 productSearchData=(List<Map<String, ?>>) msg.obj;	//if tags found		
					 
					 mapLocations =  new ArrayList<MapLocation>();
						// An empty list, or one whose first row prints as {} (a map with no
						// entries), means no matches, so no overlay is added and mapLocations
						// stays empty.
						if (productSearchData.size() != 0 && !productSearchData.get(0).toString().equalsIgnoreCase("{}")) {
				        	for(int i=0;i<productSearchData.size();i++)
				        	{
				        		// Every listed key must be present in each row, because toString
				        		// on a missing value throws; LATITUDE and LONGITUDE must also
				        		// parse as doubles.
				        		mapLocations.add(new MapLocation(productSearchData.get(i).get("PRODUCT_NAME").toString(),Double.parseDouble(productSearchData.get(i).get("LATITUDE").toString()),
				        				Double.parseDouble(productSearchData.get(i).get("LONGITUDE").toString()),productSearchData.get(i).get("PRODUCT_ID").toString(),productSearchData.get(i).get("KEYWORDS").toString(),
				        				productSearchData.get(i).get("PRICE").toString(),productSearchData.get(i).get("COMMENTS").toString(),productSearchData.get(i).get("DATE").toString(),productSearchData.get(i).get("IMAGE").toString(),
				        				productSearchData.get(i).get("THUMB").toString(),productSearchData.get(i).get("EMAIL").toString()));
				        				}
				        	// The overlay reads mapLocations through getMapLocations on every draw
				        	// and tap, so the list must be filled before the overlay is added.
				        	overlay = new MapLocationOverlay();
				            mapView.getOverlays().add(overlay);
				            mapView.getController().setZoom(12);
				            // Recentres on the searched product rather than on the results, at the
				            // same zoom of 12 used in onCreate.
				            mapView.getController().setCenter(new GeoPoint((int) (lat*1.0E6), (int) (lon*1.0E6)));
				        }

			}
        	}
        }
        }
        };

    
    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }
    
    /**
     * Reads row 1 of the search settings (range, top) and row 1 of the temp data (product id,
     * keywords, lati, longi). Both rows must exist, because getString on an empty cursor throws,
     * and lati and longi must hold numeric text.
     */
    private void searchOp()
    {
		  mDb.open();
	      cr=mDb.fetchSearchSetting(1);
	      cr.moveToFirst();
	      searchRange=cr.getString(cr.getColumnIndexOrThrow("range"));
	      searchTopNo=cr.getString(cr.getColumnIndexOrThrow("top"));
	      cr.close();
	      cr=mDb.fetchTempData(1);
	      cr.moveToFirst();
	      product_id=cr.getString(cr.getColumnIndexOrThrow("product_id"));
	      keyword=cr.getString(cr.getColumnIndexOrThrow("keywords"));
	      lat=Double.parseDouble(cr.getString(cr.getColumnIndexOrThrow("lati")));
	      lon=Double.parseDouble(cr.getString(cr.getColumnIndexOrThrow("longi")));
	      cr.close();
	      mDb.close();
    }
    
    private List<MapLocation> mapLocations;
    private MapLocationOverlay overlay;
    
    public List<MapLocation> getMapLocations() {
        return mapLocations;
    }

	public MapView getMapView() {
		return mapView;
	}

	  @Override
	    protected void onDestroy() {
		  super.onDestroy();
		    // With this false, handleMessage skips all map work for replies that arrive later.
		    isActivityRunnig = false;
		    handler.removeCallbacks(searchTagThread);
	    }
	  
    /**
     * Draws a bubble at each result and an info window for the selected one. The window's screen
     * bounds are saved in left, top, right and bottom while drawing and reused by onTap, so a tap
     * is tested against the window as it was last drawn.
     */
    public class MapLocationOverlay extends Overlay {
        int TEXT_OFFSET_X = 10;
        int TEXT_OFFSET_Y = 20;
        int INFO_WINDOW_WIDTH;
        int INFO_WINDOW_HEIGHT;
        
        
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.smallbutton);
        float bottom=0,top=0,right=0,left=0;
        /**
         * Becomes 1 once an info window has been drawn for the current selection, and returns to 0
         * when a tap selects nothing.
         */
        int flag=0;
        Point screenCoords;
        RectF hitTestRecr;
        Point selDestinationOffset;
        int infoWindowOffsetX;
        int infoWindowOffsetY;
        private Paint innerPaint, borderPaint;
        RectF infoWindowRect;
        
        private MapLocation selectedMapLocation;
        
        private Paint textPaint;
        private Bitmap bubbleIcon;
        private Bitmap shadowIcon;

        

        public MapLocationOverlay() {
            bubbleIcon = BitmapFactory.decodeResource(getResources(), R.drawable.bubble);
            shadowIcon = BitmapFactory.decodeResource(getResources(), R.drawable.shadow);
           
        }

        @Override
        public boolean onTap(GeoPoint p, MapView mapView) {
        
        	screenCoords = new Point();
        	hitTestRecr = new RectF();
           
        	// When no window has been drawn, the saved bounds are zeroed and the window hit test
        	// is skipped.
        	if(flag==0)
        	{
         		bottom=0;
         		top=0;
         		right=0;
         		left=0;
        	}
        	else
        	{
        		// a tap inside the open info window opens the product details
        		hitTestRecr.set(left,top, right, bottom);
        		mapView.getProjection().toPixels(p, screenCoords);
        		// Compares the tap's pixel position with the bounds from the last draw; for
        		// example, a window drawn from (110,200) to (290,260) accepts a tap at (150,230).
        		if(hitTestRecr.contains(screenCoords.x, screenCoords.y)) {
        			Intent i = new Intent(getBaseContext(), OtherProductView.class);
                	// flag is 1 only after drawInfoWindow ran with a selection, so
                	// selectedMapLocation is set here.
                	i.putExtra("ProductData", (Serializable)selectedMapLocation.getProductData());
                    startActivity(i); 
        		}
        		
        	}
           
        	// Kept so the map is redrawn to erase the old window even when the new tap hits
        	// nothing.
        	boolean isRemovePriorPopup = selectedMapLocation != null;       
            
            // Next test whether a new popup should be displayed
            selectedMapLocation = getHitMapLocation(mapView, p);          
            if (isRemovePriorPopup || selectedMapLocation != null) {
                mapView.invalidate();
            }

                if (selectedMapLocation == null) {
               
                	
                	// With nothing selected, no window is on screen, so the next tap skips the
                	// window hit test.
                	flag=0;
                }
                
                                
                // Consumes the tap only when it landed on a bubble; otherwise the tap is left for
                // other overlays.
                return (selectedMapLocation != null);
        }
        
        /**
         * MapView calls draw with shadow true and then false. Shadows and bubbles are drawn in
         * their matching pass, and the window only in the non-shadow pass, so it sits above them.
         */
        public void draw(Canvas canvas, MapView mapView, boolean shadow) {
            drawMapLocations(canvas, mapView, shadow);
            drawInfoWindow(canvas, mapView, shadow);
        }
        
        /** Finds the map location whose bubble contains the tapped point. */
        private MapLocation getHitMapLocation(MapView mapView, GeoPoint tapPoint) {
          

        	MapLocation hitMapLocation = null;        

        	hitTestRecr = new RectF();
        	screenCoords = new Point();


            for (MapLocation testLocation : getMapLocations()) {
                mapView.getProjection().toPixels(testLocation.getPoint(), screenCoords);
                // The bubble is bottom-centred on the point: for a 30x40 bubble at pixel
                // (100,200), the rectangle runs from (85,160) to (115,200).
                hitTestRecr.set(-bubbleIcon.getWidth()/2, -bubbleIcon.getHeight(), bubbleIcon.getWidth()/2, 0);
                hitTestRecr.offset(screenCoords.x, screenCoords.y);
                // screenCoords is reused, first for the location's pixel position and then for the
                // tap's.
                mapView.getProjection().toPixels(tapPoint, screenCoords);

                if (hitTestRecr.contains(screenCoords.x, screenCoords.y)) {                    
                	hitMapLocation = testLocation;
                	// Stops at the first match in list order, so overlapping bubbles resolve to
                	// the earlier result.
                	break;
                }
            }

            return hitMapLocation;
        }        

        private void drawMapLocations(Canvas canvas, MapView mapView, boolean shadow) {
            for (MapLocation location : getMapLocations()) {
                Point point = new Point();
                mapView.getProjection().toPixels(location.getPoint(), point);                                

                if (shadow) {
                    // The shadow's left edge sits at the point, while the bubble drawn in the
                    // other pass is centred on it.
                    canvas.drawBitmap(shadowIcon, point.x, point.y - shadowIcon.getHeight(), null);
                } else {
                    canvas.drawBitmap(bubbleIcon, point.x - bubbleIcon.getWidth()/2, point.y - bubbleIcon.getHeight(), null);
                }
            }
        }

        private void drawInfoWindow(Canvas canvas, MapView mapView, boolean shadow) {
            if (selectedMapLocation != null && shadow == false) {
                selDestinationOffset = new Point();
                mapView.getProjection().toPixels(selectedMapLocation.getPoint(), selDestinationOffset);
                // Longer names get wider windows: up to 10 characters gives 130 px, 11 to 20 gives
                // 180, 21 to 25 gives 220, 26 to 30 gives 260 and longer gives 280; the height is
                // always 60.
                if(selectedMapLocation.getName().length()<= 10 )
                {
                	INFO_WINDOW_WIDTH = 130;
                	INFO_WINDOW_HEIGHT = 60;
                }
                else if(selectedMapLocation.getName().length()> 10 && selectedMapLocation.getName().length()<= 20)
                {
                	INFO_WINDOW_WIDTH = 180;
                	INFO_WINDOW_HEIGHT = 60;
                }
                else if(selectedMapLocation.getName().length()> 20 && selectedMapLocation.getName().length()<= 25)
                {
                	INFO_WINDOW_WIDTH = 220;
                	INFO_WINDOW_HEIGHT = 60;
                }
                else if(selectedMapLocation.getName().length()> 25 && selectedMapLocation.getName().length()<= 30)
                {
                	INFO_WINDOW_WIDTH = 260;
                	INFO_WINDOW_HEIGHT = 60;
                }
                else
                {
                	INFO_WINDOW_WIDTH = 280;
                	INFO_WINDOW_HEIGHT = 60;
                }
                infoWindowRect = new RectF(0, 0, INFO_WINDOW_WIDTH, INFO_WINDOW_HEIGHT);
                infoWindowOffsetX = selDestinationOffset.x-INFO_WINDOW_WIDTH/2;
                // Centres the window above the bubble: a 15-character name at pixel (200,300) with
                // a 40 px bubble gives width 180 and a rectangle from (110,200) to (290,260).
                infoWindowOffsetY = selDestinationOffset.y-INFO_WINDOW_HEIGHT-bubbleIcon.getHeight();
                infoWindowRect.offset(infoWindowOffsetX,infoWindowOffsetY);
                // Draw inner info window  
                canvas.drawRoundRect(infoWindowRect, 5, 5, getInnerPaint());
                // Draw border for info window
                canvas.drawRoundRect(infoWindowRect, 5, 5, getBorderPaint());
                // Tells onTap that the bounds saved below belong to a window now on screen.
                flag=1;
                // Draw the MapLocation's name
                
                canvas.drawText(selectedMapLocation.getName(), infoWindowOffsetX+TEXT_OFFSET_X, infoWindowOffsetY+TEXT_OFFSET_Y, getTextPaint());
                canvas.drawText("$"+selectedMapLocation.getPrice(), infoWindowOffsetX+TEXT_OFFSET_X, infoWindowOffsetY+TEXT_OFFSET_Y+20, getTextPaint());
                
                // Puts the small button bitmap's top-left corner 20 px in from the window's
                // bottom-right corner.
                canvas.drawBitmap(bmp, infoWindowRect.right-20, infoWindowRect.bottom-20, null);
                    
                // Saved for onTap's hit test on the window.
                bottom=infoWindowRect.bottom;
                left=infoWindowRect.left;
                right=infoWindowRect.right;
                top=infoWindowRect.top;

                
               
            }
        }

        /**
         * Each paint is created on first use and reused on every later draw; an alpha of 225
         * leaves the window slightly see-through.
         */
        public Paint getInnerPaint() {
            if ( innerPaint == null) {
                innerPaint = new Paint();
                innerPaint.setARGB(225, 75, 75, 75); //gray
                innerPaint.setAntiAlias(true);
            }
            return innerPaint;
        }

        public Paint getBorderPaint() {
            if ( borderPaint == null ) {
                borderPaint = new Paint();
                borderPaint.setARGB(255, 255, 255, 255);
                borderPaint.setAntiAlias(true);
                borderPaint.setStyle(Paint.Style.STROKE);
                borderPaint.setStrokeWidth(2);
            }
            return borderPaint;
        }

        public Paint getTextPaint() {
            if ( textPaint == null ) {
                textPaint = new Paint();
                textPaint.setARGB(255, 255, 255, 255);
                textPaint.setTextSize(18);
                textPaint.setAntiAlias(true);
            }
            return textPaint;
        }
    }
    
    /**
     * Holds the single pin for the searched product. addOverlay calls populate after each add,
     * which the ItemizedOverlay base requires before it reads items through size and createItem.
     */
    public class HelloItemizedOverlay extends ItemizedOverlay<OverlayItem> {
    	  private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
    	  private Context mContext;
    	  
    	  public HelloItemizedOverlay(Drawable defaultMarker,Context context) {
    	    // boundCenterBottom sets the marker bounds so that the pin's bottom centre sits on the
    	    // point.
    	    super(boundCenterBottom(defaultMarker));
    	    mContext = context;
    	  }

    	  public void addOverlay(OverlayItem overlay) {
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

    	  @Override
    	  protected boolean onTap(int index) {
    	    AlertDialog.Builder dialog = new AlertDialog.Builder(
    	      RegisterProductOnMap.this);
    	    dialog.setTitle("Product's Location");
    	    dialog.setMessage("My product on map");
    	    dialog.show();
    	    return true;
    	  }
    	}

}
