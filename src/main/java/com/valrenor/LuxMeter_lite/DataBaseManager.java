/*
 * Keeps a small on-device SQLite store with two tables: one row of device identifiers plus a
 * registration flag, and one row holding an install time and an expiry time fifteen days later.
 * Callers construct the manager with a context, call open() to get a writable database, run one of
 * the fetch queries, read the cursor, and then call close(). Both tables are filled only inside
 * the helper's onCreate. That method reads the subscriber and device ids, asks a remote web
 * service whether the subscriber id is registered, and stores the answer as the text "true" or
 * "false".
 */
package com.valrenor.LuxMeter_lite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONObject;

public class DataBaseManager
{
	private static final String TAG="EssentialToolsDataManager";

    private static final String DATABASE_NAME="IMEI-IMSI_Db"; 
    private static final int DATABASE_VERSION=1;
    
    
    
    
    //application life table
    private static final String applife_tbl_name="applife";
    
    
    /**
     * Both dates are stored as text holding milliseconds since the epoch, so readers must parse
     * them back with Long.valueOf; the column is spelled insall_date and the constant below must
     * match it exactly.
     */
    private static final String applife_tbl_create =
        "create table " 
        + applife_tbl_name
        + " (_row_id integer primary key autoincrement, "
        + "insall_date text null, "
        + "expiry_date text null );" ;
        
    public static final String app_life_row_id="_row_id";        
    public static final String app_life_install_date="insall_date";
    public static final String app_life_expiry_date = "expiry_date";
  
    
   //status table     
    
    private static final String status_tbl_name="check_status";
    
    
    /**
     * isRegistered holds String.valueOf of a boolean, so readers compare it as the text "true" or
     * "false" rather than as a number.
     */
    private static final String status_tbl_create = 
        "create table " 
        + status_tbl_name 
        + " (_row_id integer primary key autoincrement, " 
        + "imei text null, imsi text null, isRegistered text null);" ;
    
    public static final String status_tbl_row_id="_row_id";
    public static final String status_tbl_imei ="imei";
    public static final String status_tbl_imsi = "imsi";
    public static final String status_tbl_isRegistered ="isRegistered";
    

    /**
     * Both fields are assigned only in open(), so open() has to come before close() and before
     * either fetch method.
     */
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

	public DataBaseManager(Context ctx)
	{
        this.mCtx=ctx;
	}
	
	
	 private final Context mCtx;
	 /**
	  * 
	  * @return current instance 
	  * @throws SQLException
	  */
	 public DataBaseManager open() throws SQLException
	 {
		 // A new helper is built on every open(), so each open/close pair stands alone;
		 // getWritableDatabase runs onCreate the first time the database file does not yet exist.
		 mDbHelper=new DatabaseHelper(mCtx);
		 mDb=mDbHelper.getWritableDatabase();
		 return this;
	 }
	 /**
	  * closes the database
	  */
	 public void close()
	 {
		 mDbHelper.close();
		
	 }
	 
	 /**
	  * Creates and seeds the schema; it keeps the context so onCreate can reach the telephony
	  * service.
	  */
	 private static class DatabaseHelper extends SQLiteOpenHelper
	 {
		 
		 Context context;
		 DatabaseHelper (Context context)
		 {
			 // No cursor factory is passed; raising DATABASE_VERSION makes SQLiteOpenHelper call
			 // onUpgrade on the next open.
			 super(context,DATABASE_NAME, null, DATABASE_VERSION);
			 this.context = context;
		 }
		
		 
		@Override
		public void onCreate(SQLiteDatabase db) 
		{
			db.execSQL(status_tbl_create);
			
			db.execSQL(applife_tbl_create);
			
			///Initializing status table
			
			TelephonyManager mTelephonyMgr = (TelephonyManager) context 
		            .getSystemService(Context.TELEPHONY_SERVICE); 
			
			  String imsi=mTelephonyMgr.getSubscriberId();
			  String imei = mTelephonyMgr.getDeviceId();
	        System.out.println("IMEI"+imei);
	        System.out.println("IMSI"+imsi);
	        
			// The registration check runs synchronously inside onCreate, so the first open() waits
			// until the request finishes or fails, and any failure stores "false".
			boolean isRegistered =  checkregUser(imsi);
			
			//insert status table first
			
			ContentValues ctv = new ContentValues();
			ctv.put(status_tbl_imei, imei);
		    ctv.put(status_tbl_imsi, imsi);
		    ctv.put(status_tbl_isRegistered,String.valueOf(isRegistered));
		    
		    // One status row is written per onCreate; readers use only the first row.
		    db.insert(status_tbl_name, null, ctv);
		    
		  //insert applife header
		    ContentValues ctv2 = new ContentValues();
		    Calendar cal = Calendar.getInstance();
		        
		        // Install time is now and cal starts at about the same moment, so expiry is
		        // install plus 15 calendar days: installing at noon on day 0 gives an expiry at
		        // noon on day 15.
		        ctv2.put(app_life_install_date, String.valueOf((new Date()).getTime()));
		        cal.add(Calendar.DATE, 15);
		        ctv2.put(app_life_expiry_date, String.valueOf(cal.getTime().getTime()));
		    
		        db.insert(applife_tbl_name, null, ctv2);
		   
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
		{
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
	        // Drops the status table so that onCreate can recreate it and rerun the registration
	        // check.
	        db.execSQL("DROP TABLE IF EXISTS "+status_tbl_name);
	        
	        onCreate(db);
			
		}
		 
		 
		
		
		/**
		 * Sends the subscriber id as a query parameter, expects a JSON object whose "posts" array
		 * holds one object with an integer isUserRegistered, and returns true only when that value
		 * is 1.
		 */
		private boolean checkregUser(String imsi)
		{
		        InputStream is = null;
		       boolean registered = false;
		        try{
		        	HttpClient httpClient = new DefaultHttpClient(); 
		        	HttpContext localContext = new BasicHttpContext(); 
		        	HttpGet httpGet = new HttpGet("http://regcheck.example/webservice_luxmeter.php?simnumber="+imsi); 
		        	HttpResponse response = httpClient.execute(httpGet, localContext); 
		        	HttpEntity result2 = response.getEntity(); 
		        	is=result2.getContent();
		        	String strResult = convertStreamToString(is);
		      		
		        	JSONObject jsobjm = new JSONObject(strResult);
		        	JSONArray jo = jsobjm.getJSONArray("posts");
		        	// Removing the brackets turns a one-element array's text into the bare object
		        	// text, which is then parsed as a JSONObject.
		        	String temp = jo.toString().replace("[", "").replace("]", "");
		        	System.out.println("final "+temp);
		        	JSONObject jsobj = new JSONObject(temp);
		        	
		        	
		        	System.out.println(" res " + jsobj.getInt("isUserRegistered"));
		        	if(jsobj.getInt("isUserRegistered")==1)
		        	{
		        	registered	=true;
		        	}
		        	else
		        	{
		        	registered	=false;
		        	}
		        }
		        catch (Exception e) 
		        {
		        	// Any exception, whether from the network, the JSON parsing or a missing key,
		        	// is printed, and the method returns registered still set to false.
		        	e.printStackTrace();	
		           
		        }
			
				return registered;
			
		}
		
		
		
		
		
		
		
		
		
        /**
         * Reads the whole stream as UTF-8 in 1024-character chunks into a StringWriter; a null
         * stream yields the empty string, and the stream is closed even when reading throws.
         */
        private String convertStreamToString(InputStream instream) throws IOException 
		{
			// Converts input stream to a string
			String result = "";

			if (instream != null)
			{
			    Writer writer = new StringWriter();

			    char[] buffer = new char[1024];
			    try 
			    {
			        Reader reader =new BufferedReader(new InputStreamReader(instream, "UTF-8"));
			        int n;
			        while ((n = reader.read(buffer)) != -1) {
			            writer.write(buffer, 0, n);
			        }
			    } 
			    finally 
			    {
			        instream.close();
			    }

			    result = writer.toString();
			}
			return result;
		}
	 }	
	 
	 public Cursor fetchDeviceIdCredentials() throws SQLException 
	 { 
		    Cursor mCursor = null;
		   
		    try 
		    {
		    	// Uses the distinct form of query, so status rows with identical imei, imsi and
		    	// flag values collapse into one.
		    	mCursor = mDb.query(true, status_tbl_name,new String[] {status_tbl_imei,status_tbl_imsi,status_tbl_isRegistered},null,null, null, null, null, null);
			}
		    catch (Exception e) 
		    {
	            System.out.println(e.getMessage().toString()+" count="+mCursor.getCount());
			}
        
            return mCursor; 
  	}
	 public Cursor fetchAppLifeDetails() throws SQLException 
	 { 
		    Cursor mCursor = null;
		   
		    try 
		    {
		    	// Returns install and expiry for every applife row; the activity reads only the
		    	// first row.
		    	mCursor = mDb.query(applife_tbl_name,new String[] {app_life_install_date,app_life_expiry_date},null,null, null, null, null);
			}
		    catch (Exception e) 
		    {
		    	System.out.println(e.getMessage().toString());
			}
           
           return mCursor; 
 	}
}
