/*
 * Shows one image full screen with the action bar hidden, loading it with Picasso from the "url"
 * extra into a flickable view. The progress bar stays visible until Picasso calls back with
 * success or error. Flicking the image away hides it and finishes the activity. Without the extra,
 * nothing is loaded and no flick listener is set.
 */
package com.tellatro.under30.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ProgressBar;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.tellatro.under30.R;
import com.goka.flickableview.FlickableImageView;

import java.io.File;

public class PhotoViewerActivity extends AppCompatActivity {
  
  private FlickableImageView flickableImageView;
  private ProgressBar progressBar;
  
  @Override
  protected void onCreate( final Bundle savedInstanceBundle ) {
    super.onCreate( savedInstanceBundle );
    setContentView( R.layout.activity_photo_viewer );
    
    getSupportActionBar().hide();
    
    flickableImageView = (FlickableImageView) findViewById( R.id.activity_photo_viewer_image );
    progressBar = (ProgressBar) findViewById( R.id.activity_photo_viewer_progress );
    
    if ( getIntent().hasExtra( "url" ) ) {
      String url = getIntent().getStringExtra( "url" );
      progressBar.setVisibility( View.VISIBLE );
      
      // loaded as a web url when exactly one of the two schemes is found, otherwise as a local file
      boolean isWebUrl = ( url.indexOf( "https://" ) < 0 ) ^ ( url.indexOf( "http://" ) < 0 );
      
      ( isWebUrl ? Picasso.with( this ).load( url ) : Picasso.with( this ).load( new File( url ) ) )
              .fit( )
              .centerInside()
              .into( flickableImageView , new Callback() {
                // fit() waits for the view to be measured before loading, and centerInside keeps
                // the whole image visible.
                @Override
                public void onSuccess() {
                  progressBar.setVisibility( View.GONE );
                }
                
                @Override
                public void onError() {
                  // An error also hides the spinner, so a failed load leaves an empty view instead
                  // of a spinner that never stops.
                  progressBar.setVisibility( View.GONE );
                }
              });
      
      flickableImageView.setOnFlickListener( new FlickableImageView.OnFlickableImageViewFlickListener() {
        @Override
        public void onStartFlick() {
        
        }
        
        @Override
        public void onFinishFlick() {
          flickableImageView.setVisibility( View.GONE );
          finish();
        }
      });
      
    }
  }
  

}
