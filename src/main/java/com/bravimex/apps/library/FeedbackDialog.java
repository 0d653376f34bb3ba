/*
 * Shows a dialog where the user types a comment and posts it, together with app and device
 * details, to a fixed feedback URL. newInstance stores the settings in the arguments bundle,
 * onCreateView reads them back into fields and wires the buttons, and submit builds form pairs
 * that an inner AsyncTask posts off the main thread before thanking the user and dismissing. A
 * listener set before the view exists is told once the view is ready, which is also when
 * setMessage can take effect.
 */
package com.bravimex.apps.library;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class FeedbackDialog extends DialogFragment {
	private FeedbackListener listener = null;
	private Button cancelButton;
	private Button submitButton;
	private TextView messageView;
	private EditText commentInput;
	private String platform;
	private String marketName;
	private String appId;
	private String deviceModel;
	private boolean tvMode;
	
/**
 * The theme is chosen here from tvmode, and onCreateView later reads the same flag from the bundle
 * to pick matching colors. tvmode is a Boolean, so passing null throws a NullPointerException when
 * it is unboxed for the theme choice.
 */
static public FeedbackDialog newInstance(String apeMarket, String platform,  
	String appname, Boolean tvmode) {
	    FeedbackDialog f = new FeedbackDialog();
	    f.setStyle(STYLE_NO_FRAME, tvmode ? android.R.style.Theme_DeviceDefault_Dialog 
	    			: android.R.style.Theme_DeviceDefault_Light_Dialog);
	    Bundle args = new Bundle();
	    args.putString("platform",platform);
	    args.putString("apeMarket",apeMarket);
	    args.putBoolean("tv",tvmode);
	    args.putString("ape", appname); 
	    
	    f.setArguments(args);
	    return f;
	} // newInstance
	
private void submitFeedback() {
	// Falls back to "0" when the package lookup fails, so the form always carries a version value.
	String myVersionName = "0";
	
	try {
		myVersionName = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
	} catch (Exception e) { e.printStackTrace(); }
	
	
	String comment = commentInput.getText().toString();

     // A blank or whitespace-only comment sends nothing and leaves the dialog open, with no
     // message to the user.
     if ( comment.trim().length() > 0) {
        try {
            // The pairs keep this order and are encoded by FormEncoder into the POST body under
            // these short keys.
            List<Pair> formValues = new ArrayList<Pair>();       
		 	formValues.add(new Pair("a",marketName));
		 	formValues.add(new Pair("p",platform));
		 	formValues.add(new Pair("c",comment));
		 	formValues.add(new Pair("v",myVersionName));
		 	formValues.add(new Pair("d",deviceModel));
		 	formValues.add(new Pair("ape",appId));	       
		 	
		 	// Runs the post on a background thread; the dialog is dismissed only later, from
		 	// onPostExecute.
		 	FeedbackTask task = new FeedbackTask("https://store.example/app_resources/feedback.php");
		 	task.execute(formValues);
		} catch (Exception e) { e.printStackTrace(); }            
     }
     
}



private class FeedbackTask extends AsyncTask<List<Pair>, Void, String>  {
	
	private String feedbackUrl;
	
	public FeedbackTask(String url ) {
		feedbackUrl = url;
	}

	/**
	 * Returns "fail" if any step throws, otherwise only the first line of the response body.
	 */
	protected String sendFeedback(List<Pair>... feedbackData) {
        String result = "fail";       
        try {
			URL url = new URL(feedbackUrl);
			
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			// The 8000 ms limit covers only opening the connection.
			conn.setConnectTimeout(8000);
			conn.setDoOutput(true);
			
			OutputStream os = conn.getOutputStream();
			BufferedWriter writer = new BufferedWriter(
					new OutputStreamWriter(os, "UTF-8"));
			// Only the first list passed to execute is encoded; submitFeedback always passes
			// exactly one.
			writer.write(FormEncoder.encode(feedbackData[0]));
			writer.flush();
			writer.close();
			os.close();
			conn.connect();

			BufferedReader in = new BufferedReader(
					new InputStreamReader(conn.getInputStream()));
			result = in.readLine();
			in.close();
			conn.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;	 	
	 }
	 
	/**
	 * The thank-you toast and the dismissal run whatever result holds, including "fail".
	 */
	protected void onFeedbackResult(String result) {
	    Toast.makeText(getContext(), "Thank you for your feedback!", Toast.LENGTH_LONG).show(); 
		FeedbackDialog.this.dismiss();
	}
	 
	@Override
	protected String doInBackground(List<Pair>[] params) {
		String result = sendFeedback(params);
		return result;
	}
	
	@Override
    protected void onPostExecute(String result)
    {
		onFeedbackResult(result);	   
    }
	
} // FeedbackTask


/**
 * onReady fires only if setListener was called before the view was created; a listener set later
 * is never told.
 */
@Override
public void onViewCreated (View view, Bundle savedInstanceState) {
  if ( listener != null ) listener.onReady();
}

public void setListener(FeedbackListener listener ) {
 this.listener = listener;
} // setListener

public interface FeedbackListener {
 void onReady(); 
}


@Override
	public View onCreateView(android.view.LayoutInflater inflater,
			android.view.ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(AppResources.Layouts.feedback_dialog, container, false);  
		
		getDialog().setTitle("Feedback");
		
		Bundle bundle = getArguments();
		marketName = bundle.getString("apeMarket");
		platform = bundle.getString("platform");  
		tvMode= bundle.getBoolean("tv");  
		appId = bundle.getString("ape");
		// A missing or blank app name is sent as "Unknown".
		if (appId == null || appId.trim().length() == 0) appId = "Unknown";

		deviceModel = Build.MODEL;
		
		
		cancelButton  = v.findViewById(AppResources.ViewIds.cancel_button);
		messageView = v.findViewById(AppResources.ViewIds.message_text);
		submitButton	 = v.findViewById(AppResources.ViewIds.submit_button);
		commentInput	 = v.findViewById(AppResources.ViewIds.comment_input);
		TextView title = v.findViewById(AppResources.ViewIds.title_text);
		
		cancelButton.setOnClickListener(
	        	  new View.OnClickListener() {
	        		  @Override
	        		  public void onClick(View v) {
	        			  	dismiss();	        			  	
	        			  }
	        		  });

		submitButton.setOnClickListener(
	        	  new View.OnClickListener() {
	        		  @Override
	        		  public void onClick(View v) {
	        			  	submitFeedback();	        			  	
	        			  }
	        		  });	
		
		ScrollView sv = v.findViewById(AppResources.ViewIds.scroll_view);
		
		// Colors follow the same tv flag that chose the theme in newInstance: dark grey background
		// with white text in tv mode, white background with black text otherwise.
		if ( tvMode ) {
			sv.setBackgroundColor(Color.parseColor("#222222"));
			messageView.setTextColor(Color.parseColor("#ffffff"));
			commentInput.setTextColor(Color.parseColor("#ffffff"));
			title.setTextColor(Color.parseColor("#ffffff"));
		}
		
		else {
			sv.setBackgroundColor(Color.parseColor("#ffffff"));
			messageView.setTextColor(Color.parseColor("#000000"));
			commentInput.setTextColor(Color.parseColor("#000000"));
			title.setTextColor(Color.parseColor("#000000"));
		}
				
	
		
		return v;
			
	} // onCreateView


	
/**
 * Does nothing for a null or blank message, or when called before onCreateView has found
 * messageView; calling it from onReady avoids the second case.
 */
public void setMessage(String message) {
	if ( message != null && message.trim().length() != 0) { 
		if (messageView != null ) messageView.setText(message);
		}	
} // setMessage
	
} // FeedbackDialog
