package com.cyviria.CyviRia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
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

/**
 * @class Outbox
 * @brief Launches the Outbox page
 * @par
 *      Displays all the products stored in the local database on this page.
 * Buttons for each item to upload that particular data and one button to
 * upload all the products can be seen. Each product image is encoded
 * as Base64 and the product data is posted as a url encoded form
 * using the http post method
 *
 */
public class Outbox extends ListActivity {

    // Dailog IDs for various dialogs
    private static final int DIALOG_REGISTER = 67;
    private static final int DIALOG_CONC_ERROR = 79;
    private static final int DIALOG_LOADING = 10;
    /**
     * Private variables declaration
     */
    private static List<String> productId = new ArrayList<String>();
    private static List<String> productName = new ArrayList<String>();
    private static List<String> productImage = new ArrayList<String>();
    CyviRiaDbAdapter mDb;
    Cursor cur;
    LinearLayout buttonLay = null;
    Bitmap curthumb = null;
    Bitmap imageBit = null;
    Bitmap thumbBit = null;
    ProgressDialog dialog = null;
    String image = null, thumbImg = null;
    Thread listLoad = null, parseThread = null, allDataUploadThread = null;
    ProgressBar progress = null;
    TextView emptyTv = null;
    boolean isAllUpdate = false, isActivityRunnig = false;
    BitmapFactory.Options options = null;
    MyAdapter adapter = null;
    Message myMessage = null;
    HttpParams httpParameters = null;
    /**
     * Connection timeout in milliseconds.
     */
    int timeoutConnection = 25000;
    DefaultHttpClient client = null;
    HttpPost post = null;
    String responseEntity = "", resKeyword = "";
    List<NameValuePair> pairs = null;
    HttpResponse response = null;
    private static char s_CharPlusSign = '+';
    private static char s_CharSlash = '/';

    /**
     * Function called on activity creation. Creates the layout for this page.
     * Interacts with sqlite database to get the data of all the products
     * to be displayed.
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDb = new CyviRiaDbAdapter(this);

        setContentView(R.layout.outbox);
        // Set before the load thread starts, so listhandler acts on its result.
        isActivityRunnig = true;

        buttonLay = (LinearLayout)findViewById(R.id.LinearLayout01);
        emptyTv = (TextView)findViewById(R.id.empty);
        Button sendAll = (Button)findViewById(R.id.Button01);
        sendAll.setTypeface(CyviRia.fontStyle);
        progress = (ProgressBar)findViewById(R.id.progress);

        buttonLay.setVisibility(View.GONE);
        emptyTv.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);

        //Thread to load the list
        listLoad = new Thread(){
            public void run(){
                updateList();
            }
        };
        listLoad.start();

        sendAll.setOnClickListener(new View.OnClickListener() {

            //Function invoked on all data upload button click. Shows a loading dialog
            // and uploads the products one by one to the server.
            @Override
            public void onClick(View v) {
                isAllUpdate = true;
                showDialog(DIALOG_LOADING);
                allProdcutRegister();
            }
        });
    }

    //Upload all the products one by one to the server
    private void allProdcutRegister(){
        mDb.open();
        cur = mDb.fetchAllProduct();
        mDb.close();

        // Only the first row is uploaded per call; the rest follow through the handler.
        if(cur.getCount()>0){
            cur.moveToFirst();
            allDataUploadThread = new Thread(){
                public void run() {
                    productRegistration(cur.getString(cur.getColumnIndexOrThrow("_id")),
                            cur.getString(cur.getColumnIndexOrThrow("email")), cur.getString(cur.getColumnIndexOrThrow("image")),
                            cur.getString(cur.getColumnIndexOrThrow("product_name")),cur.getString(cur.getColumnIndexOrThrow("price")),
                            cur.getString(cur.getColumnIndexOrThrow("keywords")), cur.getString(cur.getColumnIndexOrThrow("comment")),
                            cur.getString(cur.getColumnIndexOrThrow("lati")), cur.getString(cur.getColumnIndexOrThrow("longi")));
                };
            };
            allDataUploadThread.start();
        }else{
            //Thread to load the list
            listLoad = new Thread(){
                public void run(){
                    updateList();
                }
            };
            listLoad.start();
            // An empty outbox ends an upload-all: the loading dialog opened by the button is
            // closed and the list is reloaded.
            dismissDialog(DIALOG_LOADING);
            setListAdapter(null);
            emptyTv.setVisibility(View.VISIBLE);
            buttonLay.setVisibility(View.GONE);
        }
    }

    /**
     * @fn productRegistration()
     * @par
     *       Function to post the product data and its keywords to the server.
     *       The product is deleted from the local database on success.
     */
    public void productRegistration(String id, String proEmail, String proimage,
            String proName, String proPrice, String prokey, String proComment,
            String lati, String longi){
        // A fresh Message is needed per call, since a Message can be sent only once.
        myMessage = new Message();

        // Only connection setup is bounded, by timeoutConnection (25000 ms); no socket timeout is
        // set.
        httpParameters = new BasicHttpParams();

        // Set the timeout in milliseconds until a connection is established.
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

        client = new DefaultHttpClient(httpParameters);
        post = new HttpPost(CyviRia.CyviRiaURL + "product.php");

        responseEntity = "";
        resKeyword = "";

        try{
            upload(proimage);

            pairs = new ArrayList<NameValuePair>();
            pairs.add(new BasicNameValuePair("email",proEmail));
            pairs.add(new BasicNameValuePair("product_name", proName));
            pairs.add(new BasicNameValuePair("price", proPrice));
            pairs.add(new BasicNameValuePair("keywords", prokey));
            pairs.add(new BasicNameValuePair("comments", proComment));
            pairs.add(new BasicNameValuePair("latitude", lati));
            pairs.add(new BasicNameValuePair("longitude", longi));
            pairs.add(new BasicNameValuePair("image", image));
            pairs.add(new BasicNameValuePair("thumb", thumbImg));

            post.setEntity(new UrlEncodedFormEntity(pairs));

            response = client.execute(post);

            // Reading the entity to a string consumes it, which frees the client's connection for
            // the second post below.
            responseEntity = EntityUtils.toString(response.getEntity());
            responseEntity = responseEntity.trim();

            // Keywords are posted with the same client after the product post, whatever that post
            // answered.
            post = new HttpPost(CyviRia.CyviRiaURL + "keywords.php");

            pairs = new ArrayList<NameValuePair>();
            pairs.add(new BasicNameValuePair("keyword",prokey));

            post.setEntity(new UrlEncodedFormEntity(pairs));

            response = client.execute(post);

            resKeyword = EntityUtils.toString(response.getEntity());
            resKeyword = resKeyword.trim();

            // Success depends only on the product.php reply containing "~"; the keywords.php reply
            // is not checked. The local row is deleted only then, and that deletion is what lets
            // upload-all move on to the next product.
            if(responseEntity.contains("~")){
                mDb.open();
                mDb.deleteProduct(new Long(id));
                mDb.close();

                myMessage.obj = "successful";
                handler.sendMessage(myMessage);
            }else{
                myMessage.obj = "error";
                handler.sendMessage(myMessage);
            }
        }catch(Exception e){
            // Any exception, including a non-numeric id in new Long, reports "error" and keeps the
            // local row.
            myMessage.obj = "error";
            handler.sendMessage(myMessage);
        }
    }

    //Handler for the status of uploading singlea and a upload of all the products.
    //update the list if all upload is completed else displays success or error dialog
    private Handler handler = new Handler(){
        // This runs on the UI thread, because the Handler is created with the activity. It
        // receives one message per upload, either "successful" or "error".
        @Override
        public void handleMessage(Message msg) {
            if(isAllUpdate){
                allDataUploadThread.interrupt();
                // After onDestroy no dialog or list work is done for late results.
                if(isActivityRunnig){
                    if(msg.obj.toString().equalsIgnoreCase("successful")){
                        // Upload-all loops through this handler. Each success calls
                        // allProdcutRegister again, which fetches all products again. Because the
                        // uploaded row was deleted, the next fetch starts at the next product. The
                        // loop ends when the fetch is empty or at the first error.
                        allProdcutRegister();
                    }else{
                        dismissDialog(DIALOG_LOADING);
                        showDialog(DIALOG_CONC_ERROR);
                    }
                }
            }else{
                parseThread.interrupt();
                if(isActivityRunnig){
                    dismissDialog(DIALOG_LOADING);
                    if(msg.obj.toString().equalsIgnoreCase("successful")){
                        showDialog(DIALOG_REGISTER);
                    }else{
                        showDialog(DIALOG_CONC_ERROR);
                    }
                }
            }
        }
    };

    public Map<String, ?> createItem(String id, String name, String image) {
        Map<String, String> item = new HashMap<String, String>();
        item.put("ID", id);
        item.put("Name", name);
        item.put("Image", image);
        return item;
    }

    //Update the product list by getting data from the database
    private void updateList(){
        // The three static lists stay parallel by index. They are cleared first so repeated
        // reloads do not append duplicates.
        productId.clear();
        productImage.clear();
        productName.clear();
        mDb.open();
        cur = mDb.fetchForAllProduct();
        mDb.close();

        if(cur.getCount()>0){
            cur.moveToFirst();
            do{
                productId.add(cur.getString(cur.getColumnIndexOrThrow("_id")));
                productName.add(cur.getString(cur.getColumnIndexOrThrow("product_name")));
                productImage.add(cur.getString(cur.getColumnIndexOrThrow("image")));
            }while(cur.moveToNext());

            List<Map<String, ?>> productItems = new LinkedList<Map<String, ?>>();

            for (int j = 0; j < productId.size(); j++) {
                Map<String, ?> item = createItem(productId.get(j), productName.get(j), productImage.get(j));
                productItems.add(item);
            }

            // Keep the key order: MyAdapter reads ID, Name and Image by index 0, 1 and 2 of this
            // array.
            adapter = new MyAdapter(this, productItems, R.layout.product_row, new String[] { "ID", "Name", "Image" }, new int[] { R.id.TextView01 });

            // This runs off the UI thread, so the adapter is handed to listhandler rather than set
            // here. A null obj means an empty outbox.
            myMessage = new Message();
            myMessage.obj = adapter;
            listhandler.sendMessage(myMessage);
        }else{
            myMessage = new Message();
            myMessage.obj = null;
            listhandler.sendMessage(myMessage);
        }
    }

    /**
     * Handler to load the product list
     */
    private Handler listhandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            listLoad.interrupt();
            if(isActivityRunnig){
                if(!isAllUpdate)
                    progress.setVisibility(View.GONE);
                adapter = (MyAdapter)msg.obj;

                if(adapter!=null){
                    buttonLay.setVisibility(View.VISIBLE);
                    setListAdapter(adapter);
                }else{
                    setListAdapter(null);
                    emptyTv.setVisibility(View.VISIBLE);
                    buttonLay.setVisibility(View.GONE);
                }
            }
        }};

        /**
         * Function to encode the image into a string format by using
         * image compression(using JPEG). Upload function is called by
         * passing the image file path. The thumbnail image is also created
         * and encoded for storage and retrieval on server.
         */
        public void upload(String imgPath) {
            // Any failure is only printed, for example a null decode for an unreadable path, which
            // makes createScaledBitmap throw. The fields stay null and the caller still posts.
            try{
                // image and thumbImg are always set and cleared together, so a failed encode posts
                // nulls rather than the previous product's pictures.
                if(image != null){
                    image = null;
                    thumbImg = null;
                }

                //Encoding main image
                imageBit = BitmapFactory.decodeFile(imgPath, getResizedImage(imgPath));

                //Encoding thumb image
                thumbBit = Bitmap.createScaledBitmap(imageBit, 160, 160, true);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                /* Ask the bitmap to compress and write itself into the output stream using dataOutput */
                imageBit.compress(Bitmap.CompressFormat.JPEG, 70, baos);

                byte[] data = baos.toByteArray();
                baos.close();
                image = ToBase64(data);
                // Recycle only after the thumbnail was scaled from imageBit and imageBit was
                // compressed. Moving this earlier leaves both reading a recycled bitmap.
                imageBit.recycle();

                ByteArrayOutputStream baosThumb = new ByteArrayOutputStream();
                /* Ask the bitmap to compress and write itself into the output stream using dataOutput */
                thumbBit.compress(Bitmap.CompressFormat.JPEG, 100, baosThumb);

                byte[] dataThumb = baosThumb.toByteArray();
                baosThumb.close();
                thumbImg = ToBase64(dataThumb);
                thumbBit.recycle();
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }

        //Converts bytes to a Base64 string
        public static String ToBase64(byte [] Data) {
            // Number of bytes to process
            int cbData = (Data == null) ? 0 : Data.length;
            // Number of spare bytes
            int iSpare = cbData % 3;
            // Adjust iSpare to contain number of bytes to pad
            if (iSpare > 0)
                iSpare = 3 - iSpare;
            // Calculate number of blocks to process
            int cBlock = (cbData - 1) / 3 + 1;
            // Create enough chars
            char [] sData = new char[cBlock * 4];
            // Bits to be shifted
            int shift = 0;
            // Offset in chars
            int sOffset = 0;

            // Data must hold at least one byte. Example: 5 bytes give iSpare 1 and cBlock 2, so 8
            // chars ending in one "="; 4 bytes give iSpare 2 and 8 chars ending in "==".
            byte b1 = 0;
            byte b2 = 0;
            // Offset in bytes
            int bOffset = 0;
            //
            // For each block
            //
            for (int x = 0; x < cBlock; x++) {
                // Check if final block
                boolean bFinal = (x == (cBlock - 1)) ? true : false;
                // Check for pad 2
                boolean bPad2 = false;
                // Check for pad 1
                boolean bPad1 = false;
                // If final
                if (bFinal) {
                    // Set pads
                    bPad1 = (iSpare > 0) ? true : false;
                    // bPad1 is set whenever the last block is short, and bPad2 only when it holds
                    // a single byte. The missing bytes are then read as zero instead of indexing
                    // past the end.
                    bPad2 = (iSpare == 2) ? true : false;
                }
                // Byte1 of block
                byte b = Data[bOffset++];

                // Check for pad 2
                // Pad2 as 0's
                b1 = bPad2 ? 0 : Data[bOffset++];
                // If padding
                // Byte 3
                b2 = bPad1 ? 0 : Data[bOffset++];
                // Map1
                byte bMask = (byte)((b & 0xFC) >> 2);
                // Map to char
                shift = sOffset++;
                // The masks apply after the signed byte is widened to int, so negative bytes still
                // map to 0..63.
                sData[shift] = SixBitToChar(bMask);
                // Map2
                bMask = (byte)((b & 0x03) << 4);
                // The largest sum is 48 + 15 = 63, so it stays a six-bit index and fits in the
                // byte.
                bMask += (byte)((b1 & 0xF0) >> 4);
                shift = sOffset++;
                sData[shift] = SixBitToChar(bMask);
                // Map3
                bMask = (byte)((b1 & 0x0F) << 2);
                bMask += (byte)((b2 & 0xC0) >> 6);
                shift = sOffset++;
                // The third char carries bits of the second input byte, so it becomes "=" only
                // when that byte is missing.
                sData[shift] = bPad2 ? '=' : SixBitToChar(bMask);
                // Map4
                bMask = (byte)(b2 & 0x3F);
                shift = sOffset++;
                sData[shift] = bPad1 ? '=' : SixBitToChar(bMask);
            }
            // Output is one line with no line breaks, and its length is always a multiple of 4.
            return new String(sData);
        }

        private static char SixBitToChar(byte b) {
            char c;

            // Ranges: 0-25 upper case, 26-51 lower case, 52-61 digits, 62 and 63 the two symbol
            // fields. Only 0..63 is ever passed in.
            if (b < 26)
                c = (char)('A' + b);
            else if (b < 52)
                c = (char)('a' + (b - 26));
            else if (b < 62)
                c = (char)('0' + (b - 52));
            else if (b== 62)
                c = s_CharPlusSign;
            else
                c = s_CharSlash;
            return c;
        }

        //On creating dialogs for success and error message and loading message
        @Override
        protected Dialog onCreateDialog(int id) {

            // The local dialog shadows the field, so the progress dialog is stored through
            // this.dialog. An unknown id returns null.
            AlertDialog dialog = null;

            switch (id) {

            case DIALOG_REGISTER:
                dialog = new AlertDialog.Builder(this).create();
                dialog.setMessage("Product registration completed");
                dialog.setCancelable(false);
                dialog.setButton("OK",
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Clearing the adapter before reloading drops the row that was just
                        // uploaded and deleted locally.
                        setListAdapter(null);
                        //Thread to load the list
                        listLoad = new Thread(){
                            public void run(){
                                updateList();
                            }
                        };
                        listLoad.start();
                    }
                });
                break;
            case DIALOG_LOADING:
                this.dialog = new ProgressDialog(this);
                this.dialog.setMessage("Please wait while loading...");
                this.dialog.setIndeterminate(true);
                this.dialog.setCancelable(false);
                dialog = this.dialog;
                break;

            case DIALOG_CONC_ERROR:
                dialog = new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("Attention")
                        .setMessage("A network error has occurred.Try again later")
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        })
                        .create();
                break;
            }
            return dialog;
        }

        private class MyAdapter extends SimpleAdapter{
            List<Map<String, ?>> mdata;
            String[] mStrings;
            int[] mTo;
            LayoutInflater mInflater;
            View view;
            TextView tvName;
            ImageView iv;
            Button button;
            Bitmap bm;

            public MyAdapter(Context context,
                    List<Map<String, ?>> data, int resource,
                    String[] from, int[] to) {
                super(context, data, resource, from, to);
                mdata = data;
                mStrings = from;
                mTo = to;
                mInflater = (LayoutInflater) Outbox.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }

            @Override
            public int getCount() {
                return mdata.size();
            }

            @Override
            public Object getItem(int position) {
                return mdata.get(position);
            }

            @Override
            public long getItemId(int position) {
                // Returns the position, not the product id; the id is read from the row's map on
                // click.
                return position;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {

                view = mInflater.inflate(R.layout.product_row, null, false);

                tvName = (TextView)view.findViewById(R.id.TextView01);
                tvName.setText(mdata.get(position).get(mStrings[1]).toString());

                curthumb = null;

                iv = (ImageView)view.findViewById(R.id.ImageView01);
                bm = BitmapFactory.decodeFile(
                        mdata.get(position).get(mStrings[2]).toString(), getResizedImage(
                                mdata.get(position).get(mStrings[2]).toString()));
                if(bm!=null){
                    curthumb = Bitmap.createScaledBitmap(bm, 160, 160, true);

                    bm.recycle();
                }

                iv.setImageBitmap(curthumb);

                button = (Button)view.findViewById(R.id.Button01);
                button.setTypeface(CyviRia.fontStyle);
                button.setOnClickListener(new View.OnClickListener() {

                    //On button click for each item upload the data.Show loading dialog
                    @Override
                    public void onClick(View v) {
                        // Clearing isAllUpdate routes the result to the single-upload branch of
                        // handler.
                        isAllUpdate = false;
                        showDialog(DIALOG_LOADING);
                        parseThread = new Thread(){
                            public void run() {
                                mDb.open();
                                // The product is read again by id at click time, so the upload
                                // uses the current database values.
                                cur = mDb.fetchProduct(new Long(mdata.get(position).get(mStrings[0]).toString()));
                                mDb.close();

                                cur.moveToFirst();
                                productRegistration(mdata.get(position).get(mStrings[0]).toString(),
                                        cur.getString(cur.getColumnIndexOrThrow("email")), cur.getString(cur.getColumnIndexOrThrow("image")),
                                        cur.getString(cur.getColumnIndexOrThrow("product_name")),cur.getString(cur.getColumnIndexOrThrow("price")),
                                        cur.getString(cur.getColumnIndexOrThrow("keywords")), cur.getString(cur.getColumnIndexOrThrow("comment")),
                                        cur.getString(cur.getColumnIndexOrThrow("lati")), cur.getString(cur.getColumnIndexOrThrow("longi")));
                            };
                        };
                        parseThread.start();
                    }
                });

                return view;
            }
        }

        /*
         * Caluculate the samplesize for the image. Large images are
         * sampled down by 2, or by 4 when both sides exceed 900 pixels.
         */
        private BitmapFactory.Options getResizedImage(String path){
            // on behalf of the image size
            options = new BitmapFactory.Options();
            // Bounds-only pass: decodeFile returns no bitmap here and only fills outWidth and
            // outHeight.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);

            // This tests pixel count: twice the area reaching 400000 means 200000 pixels or more.
            // 640x480 (307200) is halved and 1000x1000 is quartered. 900x900 is only halved, since
            // both sides must exceed 900.
            if ((options.outHeight * options.outWidth * 2) >= 400 * 1000) {
                if(options.outHeight>900 && options.outWidth>900)
                    options.inSampleSize = 4;
                else options.inSampleSize = 2;
            }

            // The same Options object is reused for the real decode, so this flag must be reset.
            options.inJustDecodeBounds = false;
            options.inTempStorage = new byte[16 * 1024];

            return options;
        }

        //Clear all the objects when activity destoyed or finished
        @Override
        protected void onDestroy() {
            super.onDestroy();
            // The handlers check this flag, so results arriving after destroy skip all UI work.
            isActivityRunnig = false;

            listhandler.removeCallbacks(listLoad);
            handler.removeCallbacks(parseThread);
            handler.removeCallbacks(allDataUploadThread);

            if(curthumb!=null){
                curthumb.recycle();
                curthumb = null;
            }
            System.gc();
        }
}
