package com.cyviria.CyviRia;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Parses an XML feed from one URL with SAX listeners; every parse method opens a new connection
 * and rethrows any failure as a RuntimeException.
 */
public class BaseFeedParser {
	

		/**
		 * Static, so every instance shares the URL string and the last constructed parser
		 * overwrites it.
		 */
		static String urlString="";
		
		Double latFromZip,lonFromZip;
		
		//checks if thumbnail image is from server
		int imageflag=0;
		
		private final URL feedUrl;

		/**
		 * A malformed URL fails at construction rather than at parse time.
		 */
		protected BaseFeedParser(String feedUrl) {
			this.urlString = feedUrl;
			try {
				this.feedUrl = new URL(urlString);
			} catch (MalformedURLException e) {
				throw new RuntimeException(e);
			}
		}
		
		
		protected InputStream getInputStream() {
			try {
				return feedUrl.openConnection().getInputStream();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		/**
		 * Reads product/item entries into maps keyed PRODUCT_ID, PRODUCT_NAME, KEYWORDS, PRICE,
		 * COMMENTS, DATE, IMAGE, THUMB, LATITUDE, LONGITUDE and EMAIL.
		 */
		public List<Map<String, ?>> parse() {
			
			// List to store the data
			final List<Map<String, ?>> items = new ArrayList<Map<String, ?>>();
			// Temporary map to represent individual feed items
			final Map<String, String> currentItem = new HashMap<String, String>();
			RootElement root = new RootElement("product");
			// Listener is called when the end of an "item" element is encountered in the XML and the product is added to the items list
				Element itemlist = root.getChild("item");
			itemlist.setEndElementListener(new EndElementListener(){
				public void end() {
					// currentItem is reused and never cleared, so a field missing from an item
					// keeps the previous item's value; a copy is added so later items do not
					// change earlier entries.
					items.add(new HashMap<String, String>(currentItem));
				}
			});
				
				//extracts the required fields into the temporary map
				itemlist.getChild("id").setEndTextElementListener(new EndTextElementListener(){
				public void end(String body) {
					currentItem.put("PRODUCT_ID", body);
				}
			});
			
			itemlist.getChild("product_name").setEndTextElementListener(new EndTextElementListener(){
				public void end(String body) {
					currentItem.put("PRODUCT_NAME", body);
				}
			});
			
			itemlist.getChild("keywords").setEndTextElementListener(new EndTextElementListener(){
				public void end(String body) {
					currentItem.put("KEYWORDS", body);
				}
			});
			
			itemlist.getChild("price").setEndTextElementListener(new EndTextElementListener(){
				public void end(String body) {
					currentItem.put("PRICE", body);
				}
			});
			
			itemlist.getChild("comments").setEndTextElementListener(new EndTextElementListener(){
				public void end(String body) {
					currentItem.put("COMMENTS", body);
				}
			});
			
			itemlist.getChild("date").setEndTextElementListener(new EndTextElementListener(){
				public void end(String body) {
					currentItem.put("DATE", body);
				}
			});
			
			itemlist.getChild("image").setEndTextElementListener(new EndTextElementListener(){
				public void end(String body) {
					currentItem.put("IMAGE", body);
				}
			});
			
			itemlist.getChild("thumb").setEndTextElementListener(new EndTextElementListener(){
				public void end(String body) {
					imageflag=1;  //if thumb is present in server image than it is set to 1
					currentItem.put("THUMB", body);
				}
			});
			
			itemlist.getChild("latitude").setEndTextElementListener(new EndTextElementListener()
			{
				public void end(String body) {	
					currentItem.put("LATITUDE", body);
				}
			});
			
			itemlist.getChild("longitude").setEndTextElementListener(new EndTextElementListener(){
				public void end(String body) {
					currentItem.put("LONGITUDE", body);
				
				}
			});
			
			itemlist.getChild("email").setEndTextElementListener(new EndTextElementListener(){
				public void end(String body) {
					currentItem.put("EMAIL", body);
				}
			});			
				
			//parses the content of the feed URL; any error is rethrown as a RuntimeException
			try {
				Xml.parse(this.getInputStream(), Xml.Encoding.UTF_8, root.getContentHandler());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			
			return items;
			
		}//end of parse
		
		
		/**
		 * Reads message/item entries the same way as parse, with the same carry-over of missing
		 * fields between items.
		 */
		public List<Map<String, ?>> parseMessage() {
			// List to store the data
			final List<Map<String, ?>> items = new ArrayList<Map<String, ?>>();
			// Temporary map to represent individual feed items
			final Map<String, String> currentItem = new HashMap<String, String>();
			RootElement root = new RootElement("message");
			// Listener is called when the end of an "item" element is encountered in the XML and the message is added to the items list
			Element itemlist = root.getChild("item");
			itemlist.setEndElementListener(new EndElementListener(){
				public void end() {
					items.add(new HashMap<String, String>(currentItem));
				}
			});
				
			//extracts the required fields into the temporary map
			itemlist.getChild("id").setEndTextElementListener(new EndTextElementListener(){
				public void end(String body) {
					currentItem.put("MESSAGE_ID", body);
				}
			});
			itemlist.getChild("receiver_email").setEndTextElementListener(new EndTextElementListener(){
				public void end(String body) {
					currentItem.put("RECEIVER_EMAIL", body);
				}
			});
			itemlist.getChild("message").setEndTextElementListener(new EndTextElementListener(){
				public void end(String body) {
					currentItem.put("MESSAGE", body);
				}
			});	
			itemlist.getChild("sender_email").setEndTextElementListener(new EndTextElementListener(){
				public void end(String body) {
					currentItem.put("SENDER_EMAIL", body);
				}
			});
			itemlist.getChild("date").setEndTextElementListener(new EndTextElementListener(){
				public void end(String body) {
					currentItem.put("DATE", body);
				}
			});
			itemlist.getChild("product_id").setEndTextElementListener(new EndTextElementListener(){
				public void end(String body) {
					currentItem.put("PRODUCT_ID", body);
				}
			});
			itemlist.getChild("product_name").setEndTextElementListener(new EndTextElementListener(){
				public void end(String body) {
					currentItem.put("PRODUCT_NAME", body);
				}
			});
			itemlist.getChild("subject").setEndTextElementListener(new EndTextElementListener(){
				public void end(String body) {
					currentItem.put("SUBJECT", body);
				}
			});				
			
			//parses the content of the feed URL; any error is rethrown as a RuntimeException
			try {
				Xml.parse(this.getInputStream(), Xml.Encoding.UTF_8, root.getContentHandler());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			
			return items;
			
		}//end of parseMessage

		/**
		 * Returns the text of each keywords/item element in document order, or an empty list when
		 * there are none.
		 */
		public List<String> parseKeyword() {
			
			// List to store the data
			final List<String> items = new ArrayList<String>();
			
			RootElement root = new RootElement("keywords");
			root.setEndElementListener(new EndElementListener(){
				public void end() {
					
				}
			});
			// each "item" text is added to the items list
			root.getChild("item").setEndTextElementListener(new EndTextElementListener(){
				public void end(String body) {
					items.add(body);
				}
			});
			
			//parses the content of the feed URL; any error is rethrown as a RuntimeException
			try {
				Xml.parse(this.getInputStream(), Xml.Encoding.UTF_8, root.getContentHandler());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return items;
		}
		
		/**
		 * Reads keywords/item/keyword text, one level deeper than parseKeyword.
		 */
		public List<String> parsePushKeyword() {
			
			// List to store the data
			final List<String> items = new ArrayList<String>();
			
			RootElement root = new RootElement("keywords");
			Element itemlist = root.getChild("item");
			itemlist.setEndElementListener(new EndElementListener(){
			public void end() {	
				}
			});
			// each "keyword" text inside an "item" is added to the items list
			itemlist.getChild("keyword").setEndTextElementListener(new EndTextElementListener(){
				public void end(String body) {
					items.add(body);
				}
			});
			
			//parses the content of the feed URL; any error is rethrown as a RuntimeException
			try {
				Xml.parse(this.getInputStream(), Xml.Encoding.UTF_8, root.getContentHandler());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			
			return items;
			
		}
		
		/**
		 * Reads count and zipcode per item and geocodes each zipcode during parsing, so parsing
		 * time grows with the number of items and the parse blocks while each lookup runs.
		 */
		public List<Map<String, ?>> parseBuyerSearch(final Context ctx) {
			// List to store the data
			final List<Map<String, ?>> items = new ArrayList<Map<String, ?>>();
			// Temporary map to represent individual feed items
			final Map<String, String> currentItem = new HashMap<String, String>();
			final RootElement root = new RootElement("keywords");
	
			// Listener is called when the end of an "item" element is encountered in the XML and the entry is added to the items list
			final Element itemlist = root.getChild("item");
				itemlist.setEndElementListener(new EndElementListener(){
				public void end() {
					items.add(new HashMap<String, String>(currentItem));
				}
			});
				
				//extracts the required fields into the temporary map
				itemlist.getChild("count").setEndTextElementListener(new EndTextElementListener(){
				public void end(String body) {
					currentItem.put("COUNT", body);
					
				}
			});
				itemlist.getChild("zipcode").setEndTextElementListener(new EndTextElementListener(){
					public void end(String body) {
						// the zipcode is geocoded to fill in latitude and longitude
						currentItem.put("ZIPCODE", body);
						// latFromZip and lonFromZip are set anew for each zipcode, 0,0 when no
						// result has a nonzero latitude.
						getLatLonFromZip(ctx, body);
						currentItem.put("LATITUDE", latFromZip.toString());
						currentItem.put("LONGITUDE", lonFromZip.toString());
					}
				});
		
			//parses the content of the feed URL; any error is rethrown as a RuntimeException
			try {
				Xml.parse(this.getInputStream(), Xml.Encoding.UTF_8, root.getContentHandler());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			
			return items;
		}
		
		/**
		 * Takes the first of up to 5 results with nonzero latitude; no such result or an
		 * IOException give 0,0.
		 */
		private void getLatLonFromZip(Context con,String zipCode) {
			Geocoder geocoder =  new Geocoder(con,Locale.getDefault());
			latFromZip=0d;
			lonFromZip=0d;
			try {
				List<Address> addressResult = geocoder.getFromLocationName(zipCode,5);
				if (!addressResult.isEmpty()){
					for (int i = 0; i < addressResult.size(); i++) {
						Address address = addressResult.get(i);
						if(address.getLatitude()!=0){
							latFromZip=address.getLatitude();
							lonFromZip=address.getLongitude();
							break;
						}
					}
				}else{
					latFromZip=0d;
					lonFromZip=0d;
				}

				} catch (IOException e) {
					latFromZip=0d;
					lonFromZip=0d;
				} 
		}
		
}//end of BaseFeedParser
