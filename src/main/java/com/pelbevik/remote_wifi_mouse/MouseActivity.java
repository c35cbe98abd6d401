/*
 * Turns touches on a touch pad, two mouse buttons and a hidden text field into short text commands
 * and sends each one over its own TCP connection to port 5100 at the stored server address. Each
 * input handler stores its command in pendingCommand and queues a new SendCommandTask. The task
 * copies that string when it is created, and the single-thread commandSender sends the tasks in
 * order. When no address is known, most handlers open ConnectActivity instead of sending.
 * ipAddress is read from preferences in onCreate and onActivityResult, and taken from
 * App.connectedIp in onResume. A background check at startup compares the server's reported
 * version and shows an update dialog through uiHandler when it is too old.
 */
package com.pelbevik.remote_wifi_mouse;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.pelbevik.remote_wifi_mouse.data.model.UserSession;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MouseActivity extends AppCompatActivity {
	/**
	 * Target host for every command; null or empty means no server is known, and the send methods
	 * then skip sending (most also open ConnectActivity).
	 */
	private String ipAddress = "";
	private ActionBar actionBar;
	private Toolbar toolbar;
	GestureDetector gestureDetector;

	TextView touchPad;
	private EditText advancedText;
	private FrameLayout leftButton;
	private FrameLayout rightButton;
	private FrameLayout keyboardButton;
	
	String pendingCommand = "";

	/**
	 * While true, the keyboard button keeps whatever background it has, because setKeyboardIconOn
	 * and setKeyboardIconOff both do nothing.
	 */
	private boolean keyboardIconLocked = false;


	/**
	 * True while a button is held down by toggle mode, meaning a down was sent and its up is still
	 * owed.
	 */
	private boolean leftLatched = false;
	private boolean rightLatched = false;
	
	/**
	 * Selects how the buttons behave: false sends down on touch and up on release; true makes each
	 * release alternate between down and up, so the button latches.
	 */
	private boolean toggleMode = false;

	/** Set when onCreate opens ConnectActivity, so that the first onResume does not open it again. */
	private boolean connectScreenOpened = false;
	
	/**
	 * Touch-pad coordinates from the previous event, used to turn absolute positions into
	 * per-event deltas.
	 */
	float lastX, lastY;
	String[] languageCodes;

        private void setMouseButtonOff(FrameLayout button) {
            button.setBackgroundResource(R.drawable.left_button_off);
        }

        private void setMouseButtonOn(FrameLayout button) {
            button.setBackgroundResource(R.drawable.left_button_on);
        }

        private void setKeyboardIconOff() {
            if(!keyboardIconLocked)
                keyboardButton.setBackgroundResource(R.drawable.keyboard0);
        }

        private void setKeyboardIconOn() {
            if(!keyboardIconLocked)
                keyboardButton.setBackgroundResource(R.drawable.keyboard1);
        }

        private void hideKeyboard() {
            View view = getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }

	/**
	 * The field always holds two spaces with the cursor between them. Any edit therefore shows up
	 * as one change that can be sent as a key: a deletion (count 0) becomes key code 0x08, and an
	 * insertion becomes the inserted text. The field is then reset to two spaces.
	 */
	private void setupTextInput()
	{
		advancedText = findViewById(R.id.etAdvancedText);
		advancedText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		
		textBuffer = "  ";
		advancedText.setText(textBuffer);
		advancedText.requestFocus();
		advancedText.setSelection(1);
		
		// Any key event resets the buffer, and returning false lets the event carry on to the
		// field's normal handling.
		advancedText.setOnKeyListener(new View.OnKeyListener() {
			
		      @Override
		      public boolean onKey(View v, int keyCode, KeyEvent event) {
                            textBuffer = "  ";
                            advancedText.setText(textBuffer);
		        return false;
		      }
		      
		});
		
		advancedText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			    // Resetting the text with setText calls onTextChanged again with the two-space
			    // buffer; this branch only puts the cursor back at 1, so the reset is not sent as
			    // a keystroke.
			    if(s.toString().equals(textBuffer))
			    {
                                advancedText.requestFocus();
                                advancedText.setSelection(1);
			    }
			    else
			    {
			        textBuffer = null;
				
			    	if(count == 0)
			    	{
			    		sendKeyCode(0x08);
			    	}
			    	else
			    	{
                	                // Only the inserted part is sent; for example, typing "a"
                	                // gives text " a " with start 1 and count 1, so tmp is "a".
                	                String tmp = s.toString().substring(start, start + count);
				
                	                if(!tmp.equals(" "))
                	                    sendKeyText(tmp);
                	                else
                	                    sendKeyCode(0x20);
			    	}
			    	
			    	// textBuffer must equal the new text before setText runs, so the nested
			    	// onTextChanged takes the first branch.
			    	textBuffer = "  ";
			        advancedText.setText(textBuffer);
			    }
			}
			
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});
	}

    private void setupLeftButton()
    {
	    FrameLayout button = findViewById(R.id.flLeftButton);
            button.setLayoutParams(button.getLayoutParams());
            button.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) { return onLeftButtonTouch(event); }
            });
            this.leftButton = button;
    }

    private void setupKeyboardButton()
    {
	    FrameLayout button = findViewById(R.id.flKeyboardButton);
            button.setLayoutParams(button.getLayoutParams());
            button.setOnTouchListener(new View.OnTouchListener() {
	            @Override public boolean onTouch(View v, MotionEvent event) { return onKeyboardButtonTouch(event); }
	    });
	    this.keyboardButton = button;
    }

    private void setupRightButton()
    {
	    FrameLayout button = findViewById(R.id.flRightButton);
	    button.setLayoutParams(button.getLayoutParams());
            button.setOnTouchListener(new View.OnTouchListener() {
	            @Override public boolean onTouch(View v, MotionEvent event) { return onRightButtonTouch(event); }
	    });
	    this.rightButton = button;
    }

	/**
	 * Runs on the thread that created the activity. Message 99 is the one ConnectionCheckTask
	 * sends when the server reports a version below 1.31, and it shows a dialog with one OK
	 * button.
	 */
	final Handler uiHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if(msg.what == 99)
				{
					AlertDialog.Builder bld = new AlertDialog.Builder(MouseActivity.this);
					bld.setTitle("Update Braina on PC");
					bld.setMessage(Html.fromHtml("You are running an old version of Braina on PC. Please update Braina on your computer to the latest version to use remote mouse feature.</p>"));
					bld.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
					bld.create().show();
				}

				
				super.handleMessage(msg);
			}
		};

    	String textBuffer = "";

    	/**
    	 * Every send stores its command in the shared pendingCommand and hands a new SendCommandTask
    	 * to commandSender. Each task takes the field's value when it is created, and the tasks run
    	 * one at a time, so the commands go out in the order they were given.
    	 */
    	private synchronized void sendLeftDown() {
			if(ipAddress != null && !ipAddress.equals(""))
			{
				pendingCommand = "me:ld";

				commandSender.execute(new SendCommandTask());
			}

			// The button image changes even when no address is known and nothing was sent.
			uiHandler.post(leftPressedUi);
		}

		private Runnable leftPressedUi;

    	/**
    	 * With no address this opens ConnectActivity with request code 1, unlike sendLeftDown, so
    	 * a press and release without a server opens the connect screen once.
    	 */
    	private synchronized void sendLeftUp() {
			if(ipAddress != null && !ipAddress.equals(""))
			{
				pendingCommand = "me:lu";

				commandSender.execute(new SendCommandTask());
			}
			else
			{
				Intent myIntent = new Intent(MouseActivity.this, ConnectActivity.class);
				MouseActivity.this.startActivityForResult(myIntent, 1);
			}

			uiHandler.post(leftReleasedUi);
		}
		private Runnable leftReleasedUi;

    	/**
    	 * Only shows or hides the phone's soft keyboard. Typed characters reach the server through
    	 * the text watcher in setupTextInput.
    	 */
    	private void toggleKeyboard() {
			if(ipAddress != null && !ipAddress.equals(""))
			{
				InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.toggleSoftInputFromWindow(keyboardButton.getWindowToken(), InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
			}
			else
			{
				Intent myIntent = new Intent(MouseActivity.this, ConnectActivity.class);
				MouseActivity.this.startActivityForResult(myIntent, 1);
			}
		}
		private Runnable keyboardPressedUi;
		private Runnable keyboardReleasedUi;
		boolean moved;

		/**
		 * Returning true for every action claims the whole gesture, so this view keeps getting
		 * MOVE and UP after DOWN.
		 */
		private boolean onLeftButtonTouch(MotionEvent event) {
				final int action = event.getAction();
				switch(action) {
					case MotionEvent.ACTION_DOWN: {
						if(!toggleMode) {
							// A latch left over from toggle mode is released first, so the server
							// never gets two downs in a row.
							if(leftLatched) {
								sendLeftUp();
								leftLatched = false;
							}
							sendLeftDown();
						}
										  break;
					}
					case MotionEvent.ACTION_MOVE: {
													  handleTouchMove(event);
													  break;
												  }
					case MotionEvent.ACTION_UP: {
													if(!toggleMode)
														sendLeftUp();
													else {
															 if(leftLatched) {
																sendLeftUp();
															 } else {
																sendLeftDown();
															 }
															 leftLatched = !leftLatched;
														 }
													break;
												}
				}
				return true;
			}

			/**
			 * Same flow as onLeftButtonTouch, using the right-button commands, rightLatched and
			 * the right-button images.
			 */
			private boolean onRightButtonTouch(MotionEvent event) {
				final int action = event.getAction();
				switch(action) {
					case MotionEvent.ACTION_DOWN: {
						if(!toggleMode) {
							if(rightLatched) {
								sendRightUp();
								rightLatched = false;
							}
							rightLatched = false;
							sendRightDown();
						}
										  break;
					}
					case MotionEvent.ACTION_MOVE: {
													  handleTouchMove(event);

													  break;
												  }
					case MotionEvent.ACTION_UP: {
													if(!toggleMode)
														sendRightUp();
													else {
															 if(rightLatched) {
																sendRightUp();
															 } else {
																sendRightDown();
															 }
															 rightLatched = !rightLatched;
														}
													break;
												}
				}
				return true;
			}

			/**
			 * The icon turns on at touch-down, and on release the soft keyboard toggles and the
			 * icon turns off.
			 */
			private boolean onKeyboardButtonTouch(MotionEvent event) {

				final int action = event.getAction();
				switch(action) {
					case MotionEvent.ACTION_DOWN: {
										  uiHandler.post(keyboardPressedUi);
										  break;
										  }
					case MotionEvent.ACTION_UP: {
										toggleKeyboard();
                                        uiHandler.post(keyboardReleasedUi);
										break;
										}
				}

				return true;
			}

			private void handleTouchMove(MotionEvent event) {
				if(moved) {

				}
			}
    	
    	private void sendRightDown() {
			if(ipAddress != null && !ipAddress.equals(""))
			{
				pendingCommand = "me:rd";
				
				commandSender.execute(new SendCommandTask());
			}

			uiHandler.post(rightPressedUi);
		}
		
		private Runnable rightPressedUi;

    	private void sendRightUp() {
			if(ipAddress != null && !ipAddress.equals(""))
			{
				pendingCommand = "me:ru";
				
				commandSender.execute(new SendCommandTask());
			}
			else
			{
				Intent myIntent = new Intent(MouseActivity.this, ConnectActivity.class);
				MouseActivity.this.startActivityForResult(myIntent, 1);
			}

			uiHandler.post(rightReleasedUi);
		}

		private Runnable rightReleasedUi;

                /**
                 * Sends "me:kc:" followed by the code in decimal, so 0x08 becomes "me:kc:8". Any
                 * exception while queuing is ignored.
                 */
                private void sendKeyCode(int keyCode) {
                         try
                         {
			    if(ipAddress != null && !ipAddress.equals(""))
			    {
                    		pendingCommand = "me:kc:" + keyCode;

                    		commandSender.execute(new SendCommandTask());
			    }
			    else
			    {
				Intent myIntent = new Intent(MouseActivity.this, ConnectActivity.class);
				MouseActivity.this.startActivityForResult(myIntent, 1);
			    }
                         }
                         catch(Exception ex) { }
	}

    	/**
    	 * A lone space, newline or tab is sent as key codes 0x20, 0x0D and 0x09. Any other text
    	 * goes as "me:sk:" plus the text. The two-space buffer itself is never sent.
    	 */
    	private void sendKeyText(String keyText) {
			
			if(keyText.equals("  "))
				return;
			if(keyText.equals(" "))
			{
				sendKeyCode(0x20);
				return;
			}
			if(keyText.equals("\n"))
			{
				sendKeyCode(0x0D);
				return;
			}
			if(keyText.equals("\t"))
			{
				sendKeyCode(0x09);
				return;
			}

			// Unlike sendKeyCode, text typed without an address is dropped and the connect screen
			// is not opened.
			if(ipAddress != null && !ipAddress.equals(""))
			{
				pendingCommand = "me:sk:" + keyText;

				commandSender.execute(new SendCommandTask());
			}
		}

	/**
	 * dir is 1 or -1, as chosen by the touch-pad two-finger handler, so the command is "me:sc:1"
	 * or "me:sc:-1".
	 */
	private void sendScroll(int dir) {
		if(ipAddress != null && !ipAddress.equals(""))
		{
			pendingCommand = "me:sc:" + dir;
			commandSender.execute(new SendCommandTask());
		} else {
			Intent myIntent = new Intent(MouseActivity.this, ConnectActivity.class);
			MouseActivity.this.startActivityForResult(myIntent, 1);
		}
	}

	/**
	 * Request code 1 is ConnectActivity. This runs before onResume, which then replaces ipAddress
	 * with App.connectedIp.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 1)
		{
			SharedPreferences settings = SettingsStore.getPrefs();

			this.ipAddress = settings.getString("ip", null);
		}
	}
	@Override
	public void onCreate(Bundle b)
	{
		super.onCreate(b);
		
		setContentView(R.layout.activity_mouse);

		toolbar = findViewById(R.id.main_toolbar);
		setSupportActionBar(toolbar);
		
		actionBar = getSupportActionBar();
		actionBar.setTitle("Remote WiFi Mouse");
		gestureDetector = new GestureDetector(MouseActivity.this, new GestureListener());

		setTitle("Remote WiFi Mouse Control");
		App.trackScreen(this, "Mouse");
		
		this.touchPad = findViewById(R.id.flTouchPad);
		scrollThreshold = 44.61f;
		scrollThreshold = 150;
		
		SharedPreferences settings = SettingsStore.getPrefs();

		// A null address means no server has been chosen yet and opens ConnectActivity below. An
		// empty address only disables sending.
		this.ipAddress = settings.getString("ip", null);

		languageCodes = getResources().getStringArray(R.array.language_code);
		int langId = 7;
		// The try keeps the default index 7 when the stored "langid" cannot be read as an int.
		try
		{
			langId = settings.getInt("langid", 7);
		}catch(Exception ex){}

		String languageCode = languageCodes[langId];

		if(this.ipAddress == null)
		{
			Intent myIntent = new Intent(MouseActivity.this, ConnectActivity.class);
			startActivityForResult(myIntent, 1);
			// Tells the first onResume that the connect screen is already open.
			connectScreenOpened = true;
		}
		
		// Runs the version check once, with the address as known at this point.
		Thread th = new Thread(new ConnectionCheckTask());
		th.start();
		
		// Single-finger moves send relative pointer motion, two-finger moves send scroll steps,
		// and taps and double taps reach GestureListener through gestureDetector.
		touchPad.setOnTouchListener(new View.OnTouchListener() {
		    
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
					int touchX = (int)event.getX();
					int touchY = (int)event.getY();
					int pointerCount = 0;


					try
					{
						pointerCount = event.getPointerCount();
					}
					catch(Exception ex){}

					// Deltas are measured before the switch. Setting lastX and lastY on DOWN makes
					// the first MOVE of a new touch measure from where the finger landed, not from
					// the end of the previous gesture.
					float dX = touchX - lastX;
					float dY = touchY - lastY;
					float prevY = lastY;

					lastX = touchX;
					lastY = touchY;


					int action = event.getAction();
					int maskedAction = action & MotionEvent.ACTION_MASK;

					switch(maskedAction) {
						// DOWN sends no motion. It clears the scroll sum so a new two-finger
						// scroll starts from zero.
						case MotionEvent.ACTION_DOWN:
								scrollAccumulator = 0f;
								gestureDetector.onTouchEvent(event);
								return true;

						case MotionEvent.ACTION_MOVE: {
							// two fingers moving scroll instead of moving the pointer
							if(pointerCount == 2) {
										try {
											int index0 = 0;
											int index1 = 1;

											// Fingers are read by pointer index 0 and 1 in this
											// event.
											float y0 = event.getY(index0);
											float avgY;

											// The average of both fingers is used only when the
											// previous event was a two-finger move too. Otherwise the
											// first finger alone gives dY, which keeps the
											// change-over from jumping.
											if(lastPointerCount == 2) {
												avgY = (y0 + event.getY(index1)) / 2f;
												dY = avgY - prevY; // use avg movement
											} else {
												dY = y0 - prevY; // use first touch only
												avgY = (y0 + event.getY(index1)) / 2f;
											}
											lastY = avgY;
										 } catch(Exception ex) {
										 }
															 {
																// Movement adds up until it passes scrollThreshold
																// (150 after onCreate); for example, moves of 60
																// each give 60, 120, 180, and the third sends dir 1
																// and resets the sum to 0.
																scrollAccumulator += dY;
																int dir = 0;
																if(Math.abs(scrollAccumulator) > scrollThreshold) {
																	dir = (scrollAccumulator > 0f) ? 1 : -1;
																	scrollAccumulator = 0f; 
																}
																// scrollSteps counts consecutive two-finger moves in
																// one gesture; it restarts at 0 when a new scroll
																// begins, and UP clears scrolling.
																if(scrolling) scrollSteps++; else scrollSteps = 0;
																 scrolling = true;
																 if(dir != 0) sendScroll(dir);
																 lastPointerCount = pointerCount;
																 // Returning here means two-finger moves send no
																 // pointer motion and are not passed to
																 // gestureDetector.
																 return true;
															 }
							}
							break;
						}

						case MotionEvent.ACTION_POINTER_UP: {
							// The finger that stays is the origin of the next move, and lifting
							// the other one moves nothing.
							int stays = event.getActionIndex() == 0 ? 1 : 0;
							lastX = event.getX(stays);
							lastY = event.getY(stays);
							dX = dY = 0;
							break;
						}

						case MotionEvent.ACTION_UP: {
							// Clears the scroll state for the next gesture and lets the detector
							// see the release, which it needs to recognise taps.
							scrollAccumulator = 0f;
							scrolling = false;
							gestureDetector.onTouchEvent(event);
							return true;
						}
					}
					// lastY holds one finger's y here, not the two-finger average, so the next
					// two-finger move measures from the first finger alone.
					lastPointerCount = 1;
							
							// Example: with sensitivity 2.1 (stored value 20), a move of dX 5 and
							// dY -2 sends "me:x:10.5,y:-4.2".
							if(ipAddress != null && !ipAddress.equals(""))
							{
								float sdX = dX * sensitivity;
								float sdY = dY * sensitivity;
								
								pendingCommand = "me:x:" + String.valueOf(sdX) + ",y:" + String.valueOf(sdY);
								
								commandSender.execute(new SendCommandTask());
							}
							
							// Single-finger moves also reach the detector, so it can tell a drag
							// from a tap.
							gestureDetector.onTouchEvent(event);
							return true;
						
						
					}
				});
				
				// These runnables change button images and are posted through uiHandler by the
				// send methods and onKeyboardButtonTouch.
				leftPressedUi= new Runnable() {
					
					@Override
					public void run() {
						setMouseButtonOn(leftButton);
					}
				};
				leftReleasedUi = new Runnable() {
					
					@Override
					public void run() {
						setMouseButtonOff(leftButton);
					}
				};
				
				rightPressedUi= new Runnable() {
					
					@Override
					public void run() {
						setMouseButtonOn(rightButton);
					}
				};
				rightReleasedUi = new Runnable() {
					
					@Override
					public void run() {
						setMouseButtonOff(rightButton);
					}
				};
				
				keyboardPressedUi = new Runnable() {
					
					@Override
					public void run() {
						setKeyboardIconOn();
					}
				};
				keyboardReleasedUi = new Runnable() {
					
					@Override
					public void run() {
						setKeyboardIconOff();
					}
				};
				
				
				
				// FLAG_NOT_TOUCH_MODAL lets touches outside this window go to the windows behind
				// it.
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

		// The setups run in order, so an exception in one leaves the later controls without
		// listeners.
		try
		{
                        setupLeftButton();
                        setupRightButton();
			setupKeyboardButton();
                        setupTextInput();
		}catch(Exception ex){}
				
				// In connection mode 1, the activity shows a toast and closes right after setting
				// itself up.
				if(App.connectionMode == 1)
				{
					Toast toast = Toast.makeText(App.getAppContext(), "Remote Mouse feature is not available over Internet. Please connect via WLAN/WiFi", Toast.LENGTH_LONG);
					toast.show();
					finish();
				}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
	    super.onCreateOptionsMenu(menu);
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.main_menu, menu);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
	    switch (item.getItemId()) {
		
	        case R.id.action_settings:
	        	Intent myIntent = new Intent(MouseActivity.this, SettingActivity.class);
        		// onActivityResult handles only request code 1, so nothing runs when settings
        		// return; onResume reads the new sensitivity instead.
        		startActivityForResult(myIntent, 3);
	        	return true;
        	case R.id.action_brainapc:
        		openApp(MouseActivity.this, "com.pelbevik.braina");		
	        	return true;
        	case R.id.action_brainaaichat:
        	    openApp(MouseActivity.this, "com.pelbevik.braina_ai_chat_command");		
	        	return true;
        	    case R.id.action_help:
	        	{
	            		Intent helpIntent = new Intent(MouseActivity.this, HelpActivity.class);
		        	helpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(helpIntent);
	        	}
	        	return true;
			case R.id.action_about:
	        	{				
					Intent aboutIntent = new Intent(getApplicationContext(), AboutActivity.class);
					startActivity(aboutIntent);
	        	}
	        	return true;
			case R.id.change_ip:
	        	{
	            		Intent connectIntent = new Intent(MouseActivity.this, ConnectActivity.class);
	            		startActivityForResult(connectIntent, 1);
	        	}
	        	return true;	        	
			case R.id.action_logout:
			{
				//logout
	            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
	            builder.setTitle("Logout Confirmation");
	            builder.setMessage("Are you sure you want to logout?\n"+UserSession.getEmail());
	            builder.setNegativeButton(android.R.string.no, null);
	            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

	                @Override
	                public void onClick(DialogInterface dialog, int whichButton) {
	                    // After logout the connect screen opens with request code 1, so the
	                    // address is read again from preferences when it returns.
	                    App.logout();
		            	Intent myIntent = new Intent(MouseActivity.this, ConnectActivity.class);
		        		MouseActivity.this.startActivityForResult(myIntent, 1);
	                }
	            });
	            builder.create().show();
			}
			return true;
	        default:
	            return true;
	    }
   	}
	
	@Override
	public void onPause()
	{
		// Hides the soft keyboard before the activity leaves the foreground, using whichever view
		// has focus.
		hideKeyboard();
		super.onPause();
	}
	
	@Override
    public void onResume() {
        super.onResume();
        SharedPreferences settings = SettingsStore.getPrefs();
        int sen = settings.getInt("msent", 20);
        this.ipAddress = App.connectedIp;
        
        // Maps the stored 0–99 value onto pointer scale (sen + 1) / 10: 0 gives 0.1, the default
        // 20 gives 2.1, 99 gives 10.0.
        sensitivity = (sen + 1f) / 10f;
		int langId = 7;
		try
		{
			langId = settings.getInt("langid", 7);
		}catch(Exception ex){}
        String languageCode = languageCodes[langId];
        
        // An empty server address opens ConnectActivity without a result, so onActivityResult does
        // not run for it. Not when onCreate has just opened it.
        if((App.connectedIp == null || App.connectedIp.equals("")) && !connectScreenOpened)
        {
        	Intent myIntent = new Intent(MouseActivity.this, ConnectActivity.class);
    		startActivity(myIntent);
        }
        // Clearing the flag after the first resume lets later resumes open the connect screen
        // again when the address is empty.
        connectScreenOpened = false;
        
	}
	
	@Override
	public void onStop() {
            super.onStop();
	}
	
	/**
	 * Starts the installed app for packageName in a new task. If it is not installed, opens the
	 * web store page for that package instead.
	 */
	public void openApp( Context context, String packageName )
	{
	    PackageManager manager = context.getPackageManager();
	    Intent i = manager.getLaunchIntentForPackage( packageName );
	    if ( i != null )
	    {
	        i.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
	        context.startActivity( i );
	    }
		else
		{
	        Uri uri = Uri.parse( "https://play.google.com/store/apps/details?id=" + packageName );
			Intent intent = new Intent( Intent.ACTION_VIEW, uri );
			startActivity( intent );
		}
	}




/**
 * Gets events from the touch-pad listener through gestureDetector. Double taps send "me:dc" and
 * confirmed single taps send "me:lc".
 */
private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override

		public boolean onDoubleTap(MotionEvent e) {
			
			if(ipAddress != null && !ipAddress.equals(""))
			{
				pendingCommand = "me:dc";
				commandSender.execute(new SendCommandTask());
			}
			else
			{
				Intent myIntent = new Intent(MouseActivity.this, ConnectActivity.class);
				MouseActivity.this.startActivityForResult(myIntent, 1);
			}
			
			return true;
		}
		
		@Override
		public boolean onSingleTapConfirmed(MotionEvent event) {
			// A confirmed single tap fires only after the double-tap window passes, so a double
			// tap does not also send a single click.
			if(ipAddress != null && !ipAddress.equals(""))
			{
				pendingCommand = "me:lc";				
				commandSender.execute(new SendCommandTask());
			}
			else
			{
				Intent myIntent = new Intent(MouseActivity.this, ConnectActivity.class);
				MouseActivity.this.startActivityForResult(myIntent, 1);
			}
			
			return true;
		}


	}
	
	/**
	 * The 2.0 default applies only until onResume sets sensitivity from preferences.
	 */
	private float sensitivity = 2.0f;
        private float scrollAccumulator = 0f;
        /**
         * onCreate overwrites this starting value.
         */
        private float scrollThreshold = 24.0f;
	boolean scrolling=false;
	int scrollSteps=0;
	/**
	 * Pointer count of the previous touch-pad event that was handled as motion: 2 after a scroll
	 * move, 1 after a one-finger event.
	 */
	private int lastPointerCount = 0;

/**
 * Uses one connection: it sends a check line, reads one reply line as a version number, and posts
 * message 99 to uiHandler when that number is below 1.31. Any failure, including a reply that is
 * not a number, ends the check without a message.
 */
public class ConnectionCheckTask implements Runnable {				
		
		
		public void run() {
			try {
				InetAddress serverAddr = InetAddress.getByName(ipAddress);
				Socket socket = new Socket(serverAddr, 5100);
				// The timeout is set after connecting, so it limits only the wait for the reply
				// line to 10 seconds.
				socket.setSoTimeout(10000);

				PrintWriter out = new PrintWriter(new BufferedWriter(
						new OutputStreamWriter(socket.getOutputStream())), true);
				
				
				out.println("chkconmbapc");
				// the PC app answers with its version number
				BufferedReader input = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				String s = null;
					
				try
				{
					s = input.readLine();

					if(s != null)
					{
							float receivedVersion = Float.parseFloat(s.trim());

							if(receivedVersion < 1.31f) {
								uiHandler.sendEmptyMessage(99);
							}

							socket.close();
					}
				}
				catch(Exception exx)
				{
					
				}
				

				out.close();
				input.close();
				
			}
			catch (Exception e1) {
			}
		}
	}
	
	/** Runs the SendCommandTasks one after another, on one thread for the app. */
	private static final ExecutorService commandSender = Executors.newSingleThreadExecutor();

	/**
	 * Each task opens a new connection, writes its one command line, and closes. The PrintWriter's
	 * auto-flush sends the line as soon as println returns.
	 */
	public class SendCommandTask implements Runnable {				
		/**
		 * The field initialiser runs when the task is built on the UI thread, so a later change to
		 * pendingCommand does not affect a task already queued.
		 */
		private final String command = pendingCommand;
		
		public void run() {
			try {
				InetAddress serverAddr = InetAddress.getByName(ipAddress);
				Socket socket = new Socket(serverAddr, 5100);
				
				try
				{
					PrintWriter out = new PrintWriter(new BufferedWriter(
						new OutputStreamWriter(socket.getOutputStream())), true);
				
					out.println(command);
					
					out.close();
				}
				catch(Exception exx)
				{
					
				}
				
				socket.close();
				
				
			} catch (Exception e1) {
				
			}
		}
	}
}
