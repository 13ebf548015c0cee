/*
 * Gets text into an EditText by speech. start remembers the target field and mode, then launches
 * the system recognizer with MyAction.REQUEST_VOICE. The host activity must pass the result Intent
 * to recv, which lists the candidates in a dialog. The chosen text is appended when the mode is
 * ADD_EDITTEXT, and replaces the field's text otherwise.
 */
package jp.melvono.hiron.StudyManager.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;

import jp.melvono.hiron.StudyManager.R;

public class VoiceInput {
	public static int ADD_EDITTEXT = 1;
	public static int UPDATE_EDITTEXT = 2;
	
	private Context _con = null;
	EditText _editText = null;
	int _state;

	public VoiceInput(Context con) {
		_con = con;
	}
	
	public void start(String prompt, EditText editText, int state) {
		_editText = editText;
		_state = state;
        try {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

            // EXTRA_LANGUAGE_MODEL:言語モデルの指定
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

            // 認識中に表示するメッセージの指定
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, prompt);
            // The context must be an Activity, since the result comes back through its
            // onActivityResult.
            Activity act = (Activity)_con;
            act.startActivityForResult(intent, MyAction.REQUEST_VOICE);
        }
        catch (ActivityNotFoundException e) {
            // Shown when no activity can handle the recognition intent.
            Toast.makeText(_con, "この機種は音声認識に対応していません", Toast.LENGTH_LONG).show();
        }
	}
	
	public void recv(Intent intent, String msg) {
		ArrayList<String> voicelist = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        if (voicelist != null && voicelist.size() >= 0) {
        	// The list is copied into an array because setItems takes one, and it is final so the
        	// click listener can read it.
        	final String[] list = new String[voicelist.size()];
        	for (int i = 0; i < voicelist.size(); i++) {
        		list[i] = voicelist.get(i);
        	}
    		AlertDialog.Builder dialog = new AlertDialog.Builder(_con, R.style.DialogCustomTheme);
    		dialog.setTitle(msg);
    		dialog.setItems(list, new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
					if (_editText != null) {
	    				String str = list[which];
	    				if (_state == ADD_EDITTEXT) {
	        				str = _editText.getText().toString() + str;
	    				}
	    				_editText.setText(str);
					}
    			}
    		});
    		dialog.create().show();
        }
	}
}
