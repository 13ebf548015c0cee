/*
 * Displays the help screen with an ad banner in the AdMob container, and frees the ad when the
 * activity is destroyed.
 */
package jp.melvono.hiron.StudyManager;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.LinearLayout;

import jp.melvono.hiron.StudyManager.util.MyAdMob;
import jp.melvono.hiron.StudyManager.util.MyPref;

public class HelpActivity extends Activity {

	  MyAdMob	myAdMob = null;

	  @Override
	  protected void onCreate(Bundle savedInstanceState) {
	      super.onCreate(savedInstanceState);
	      
	      // When the saved portrait setting is true, the orientation is left to the system;
	      // otherwise it is not changed here.
	      if (MyPref.loadPortrait(this))
	  		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);	
	  
	      setContentView(R.layout.help);
	      
	      myAdMob = new MyAdMob();
	      myAdMob.show(this, (LinearLayout)findViewById(R.id.AdMob));

	  } 

	  @Override
	  public void onDestroy(){
	  	if(myAdMob != null)
	  		myAdMob.destroy();
	  	super.onDestroy();
	  }

}
