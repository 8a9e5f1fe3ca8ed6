/*
 * Wraps an error overlay inside an inflated layout: a mask view holding a message, a retry button
 * and a logout button. Callers set its text and click listeners and toggle it with show() and
 * hide().
 */
package com.cylara.maj.view;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.NEWmobiAudit.R;

/**
 * bind() must be called before any other method, because every field starts null and is only set
 * there.
 */
public class ErrorView {
	private View mask;
	private TextView errorMessage;
	private Button retryButton;
	private Button logoutButton;
	
	
	/**
	 * GONE removes the mask from layout so the content behind it can be touched again; show() sets
	 * it back to VISIBLE.
	 */
	public void hide(){
		mask.setVisibility(View.GONE);
	}


	public void setLogoutListener( OnClickListener listener ){
		logoutButton.setOnClickListener( listener );
	}
	
	/**
	 * Looks up all four views by id inside v, so v must be the inflated layout that holds the
	 * error overlay.
	 */
	public void bind( View v ){
		
		this.mask = v.findViewById( R.id.error_mask );
		this.errorMessage = (TextView) v.findViewById( R.id.error_msg);
		this.retryButton = (Button) v.findViewById( R.id.error_retry );
		this.logoutButton = (Button) v.findViewById( R.id.error_logout );
		
		// Consume clicks so they do not reach the views behind the mask
		mask.setOnClickListener(new OnClickListener(){ public void onClick( View v ){
			
		}});
	}


	
	public void setLogoutText( String text ){
		logoutButton.setText(text);
	}
	
	
	/**
	 * GONE rather than INVISIBLE, so a hidden logout button takes no space and the retry button
	 * can fill the row.
	 */
	public void setLogoutVisible( boolean visible ){
		logoutButton.setVisibility( visible? View.VISIBLE : View.GONE ); 
	}


	
	public void show(){
		mask.setVisibility(View.VISIBLE);
	}


	
	public void setRetryListener( OnClickListener listener ){
		retryButton.setOnClickListener( listener );
	}


	
	public void setErrorMessage( String errorMessage ){
		this.errorMessage.setText( errorMessage );
	}


	
	public void setRetryText( String text ){
		this.retryButton.setText(text);
	}
}
