/*
 * Fills list rows that pair a user with a domain: each row shows a fixed place icon, the username,
 * the domain name, and a status line made of a prefix plus online or offline text chosen by the
 * domain's alive flag. The constructor loads the three status strings and decodes the icon once,
 * and every row reuses them. getView reuses a recycled row view when one is passed in and hands
 * the filled row to the inherited parseView, whose result is what the list shows. UserDomain is
 * the serializable item type, and it reads its domain name and alive flag from the wrapped Domain.
 */
package com.jalrevik.android.app.client.ui.list.user;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.client.ui.list.ArrayAdapterWithDisabledRows;
import com.jalrevik.control.api.common.type.Domain;

import java.io.Serializable;
import java.util.List;

public final class UserDomainArrayAdapter extends ArrayAdapterWithDisabledRows<UserDomainArrayAdapter.UserDomain> {
     
     private LayoutInflater inflater;
     
     private String statusStr, statusOnlineStr, statusOfflineStr;
     
     private Bitmap placeIcon;
     
     public UserDomainArrayAdapter(final Context context, final List<UserDomainArrayAdapter.UserDomain> items) {
        super(context, 0, R.layout.user_domain_row, items);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // The prefix is joined straight onto the online or offline text in getView with nothing
        // between them, so any spacing has to come from these resources.
        statusStr = context.getString(R.string.misc_status_text);
        statusOnlineStr = context.getString(R.string.misc_status_online_text);
        statusOfflineStr = context.getString(R.string.misc_status_offline_text);
        
        // Decoded once here, so every row shares this one bitmap instead of decoding it for each
        // row.
        placeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_place);
    }
     
     @Override
     public View getView(final int position, View convertView, final ViewGroup parent) {
         // A recycled row is reused as is, and only a null convertView causes a new row to be
         // inflated.
         if (convertView == null) convertView = inflater.inflate(R.layout.user_domain_row, null);
         
         final UserDomainArrayAdapter.UserDomain userDomain = getItem(position);

         final ImageView userImageView = (ImageView) convertView.findViewById(R.id.user_domain_row_image);
         // The icon is set on every call, so a recycled row never keeps an image it showed for an
         // earlier item.
         userImageView.setImageBitmap(placeIcon);
         
         final TextView userNameTextView = (TextView) convertView.findViewById(R.id.user_domain_row_user_name);
         userNameTextView.setText(userDomain.getUsername());
         
         final TextView domainNameTextView = (TextView) convertView.findViewById(R.id.user_domain_row_domain_name);
         domainNameTextView.setText(userDomain.getDomainName());
         
         final TextView statusTextView = (TextView) convertView.findViewById(R.id.user_domain_row_domain_status);
         // For example, an alive domain yields the status prefix followed directly by the online
         // text.
         statusTextView.setText(statusStr+ (userDomain.isAlive() ? statusOnlineStr : statusOfflineStr));
         
         return parseView(position, convertView);
     }
     
    /**
     * Holds the domain and users information
     */
    public static class UserDomain implements Serializable {
    	
		private static final long serialVersionUID = 1L;
		
		private String username;
    	
    	private String profileThumbnailUrl;
    	
		/**
		 * getDomainName, isAlive and toString all dereference this field, so a UserDomain built
		 * with a null domain throws NullPointerException from any of them.
		 */
		private Domain domain;
		
    	public UserDomain(final String username, final String profileThumbnailUrl, final Domain domain) {
    		this.username = username;
    		this.profileThumbnailUrl = profileThumbnailUrl;
    		this.domain = domain;
		}
        
        public Domain getDomain() {
			return domain;
		}
        
        public String getUsername() {
			return username;
		}
        
        public String getProfileThumbnailUrl() {
			return profileThumbnailUrl;
		}
        
        public String getDomainName() {
			return domain.getDomainName();
		}
        
        public boolean isAlive() {
			return domain.isAlive();
		}
        
        @Override
        public String toString() {
        	// Produces text such as
        	// "[username=u1,profileThumbnailUrl=null,domain.getDomainName=d1,domain.isAlive=true]".
        	final StringBuilder sb = new StringBuilder();
        	sb.append("[username=");
        	sb.append(username);
        	sb.append(",profileThumbnailUrl=");
        	sb.append(profileThumbnailUrl);
        	sb.append(",domain.getDomainName=");
        	sb.append(domain.getDomainName());
        	sb.append(",domain.isAlive=");
        	sb.append(domain.isAlive());
        	sb.append("]");
        	return sb.toString();
        }
    }
}
