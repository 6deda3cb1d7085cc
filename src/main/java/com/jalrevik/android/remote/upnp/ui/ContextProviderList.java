/*
 * Shows a list of providers whose names and icons arrive as two parallel arrays in the launching
 * intent. onCreate copies the Parcelable extras into Bitmaps and pairs name i with bitmap i in one
 * map per row. It hands the rows to a SimpleAdapter whose ViewBinder draws each Bitmap into an
 * ImageView.
 */
package com.jalrevik.android.remote.upnp.ui;

import android.app.ListActivity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.jalrevik.android.app.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Context Provider List.
 *
 */
public class ContextProviderList extends ListActivity   {
    
	/**
	 * Extra key for the String array of names; its length sets the number of rows.
	 */
	public static final String CONTEXT_PROVIDER_EXTRA_NAME = "jalrevik.context.provider.names" ;
	
	/**
	 * Extra key for the Parcelable array of Bitmaps, matched to names by index.
	 */
	public static final String CONTEXT_PROVIDER_EXTRA_BITMAP = "jalrevik.context.provider.bitmaps" ;
	
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)  {
    	
        super.onCreate(savedInstanceState) ;
        
        System.err.println("Hello from my arse!@");
        
    	ArrayList<HashMap<String, Object>> providerList = new ArrayList<HashMap<String, Object>>() ;
    	
        String[] providers = this.getIntent().getStringArrayExtra(CONTEXT_PROVIDER_EXTRA_NAME);
        
        Parcelable[] bitmaps = this.getIntent().getParcelableArrayExtra(CONTEXT_PROVIDER_EXTRA_BITMAP) ;
        
        // Both extras must be present, since their arrays are used with no null check; each
        // element is cast to Bitmap.
        Bitmap[] bitmapArray = new Bitmap[bitmaps.length] ;
        
        int x = 0 ;
        
        for(Parcelable p : bitmaps)  {
        	
        	bitmapArray[x++] = (Bitmap) p ;
        }
        
        
        // The bitmap array must be at least as long as the name array, or bitmapArray[i] runs past
        // its end.
        for(int i=0; i< providers.length; ++i)  {
        	
        	HashMap<String,Object> map = new HashMap<String,Object>() ;
        	map.put("name", providers[i]) ;
        	map.put("image", bitmapArray[i]) ;
        	
        	providerList.add(map) ;
        	
        }
        
        // The key array and the id array are parallel: "name" goes to the name view and "image" to
        // the image view.
        SimpleAdapter sa = new SimpleAdapter(this, providerList, R.layout.context_provider_row,
        									new String[] {"name","image"},
        									new int[]  {R.id.context_provider_row_name, R.id.context_provider_row_image}) ;

        sa.setViewBinder(new SimpleAdapter.ViewBinder() {
        	public boolean setViewValue(View view, Object data, String textRepresentation) {
        		// Returning true marks the view as bound; false lets SimpleAdapter use its default
        		// binding, such as text for the name.
        		if (view instanceof ImageView && data instanceof Bitmap) {
        			((ImageView) view).setImageBitmap((Bitmap) data) ;
        			return true ;
        		}
        		return false ;
        	}
        }) ;

        
        // The layout is set before the adapter so ListActivity uses it; it must hold a ListView
        // with the id android.R.id.list.
        this.setContentView(R.layout.context_provider_browser);
        
        this.setListAdapter(sa);
        
    }
    

}
