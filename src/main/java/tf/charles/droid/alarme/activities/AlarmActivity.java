/*
 * Drives the full-screen alarm screen: it wakes and unlocks the display, shows the alarm held by
 * AlarmService, and blocks the back button so the alarm cannot be left that way. Each time the
 * screen resumes, it re-reads the current alarm and restarts a 500 ms dawn refresh that fades the
 * background and brightness in. A press on the stop button first spends the alarm's moveStopButton
 * count by moving the button, then its mathematics count through arithmetic dialogs, and only then
 * asks the service to stop. When a rear display area can present content, the screen is mirrored
 * there and that session is closed on stop.
 */
package tf.charles.droid.alarme.activities;

import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.os.ExecutorCompat;
import androidx.core.util.Consumer;
import androidx.window.area.RearDisplayPresentationSessionPresenterImpl;
import androidx.window.area.WindowAreaCapability;
import androidx.window.area.WindowAreaController;
import androidx.window.area.WindowAreaInfo;
import androidx.window.area.WindowAreaPresentationSessionCallback;
import androidx.window.area.WindowAreaSessionPresenter;
import androidx.window.java.area.WindowAreaControllerCallbackAdapter;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executor;

import tf.charles.droid.alarme.AlarmApp;
import tf.charles.droid.alarme.R;
import tf.charles.droid.alarme.alarms.AlarmInstance;
import tf.charles.droid.alarme.alarms.AlarmService;

public class AlarmActivity extends AppCompatActivity
{
	/**
	 * Each loop over these lists updates every registered view; onCreate adds exactly one root
	 * layout and one stop button.
	 */
	public final ArrayList<View> m_rootLayout = new ArrayList<>();
	public final ArrayList<TextView> m_stopButton = new ArrayList<>();
	public Handler m_handler = null;
	public WindowAreaControllerCallbackAdapter windowAreaController = null;
	public Executor displayExecutor = null;
	public RearDisplayPresentationSessionPresenterImpl rearScreenWindowAreaSession = null;
	public WindowAreaInfo rearScreenWindowAreaInfo = null;
	public Consumer<List<WindowAreaInfo>> windowAreaInfoListener = null;

	/**
	 * Copied from AlarmService.currentAlarm on every resume and compared with it later to detect a
	 * replaced or stopped alarm.
	 */
	public AlarmInstance instance = null;

	/**
	 * The window flags let the screen light up and show over the lock screen; setTurnScreenOn
	 * covers API 27 and above.
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarm);
		View oRootLayout = findViewById(R.id.root_layout);
		m_rootLayout.add(oRootLayout);

		TextView oStopButton = findViewById(R.id.stop_button);
		m_stopButton.add(oStopButton);

		Window oWindow = getWindow();
		oWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		oWindow.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		oWindow.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		oWindow.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
		{
			setTurnScreenOn(true);
		}

		// Bouton back
		getOnBackPressedDispatcher().addCallback(
				new OnBackPressedCallback(true)
				{
					@Override
					public void handleOnBackPressed()
					{
						/* rien faire, donc l'alarme pas arretee */
					}
				});
	}
	
	/**
	 * Finishes at once if no alarm is ringing; otherwise it registers the window-area listener,
	 * schedules the checks and places the stop button.
	 */
	@Override
	public final void onResume()
	{
		super.onResume();
		this.instance = AlarmService.currentAlarm;
		// Plus aucune alarme ne sonne (arrêtée pendant que l'écran était caché)
		if(instance == null)
		{
			finish();
			return;
		}
		// The main-thread executor runs window-area callbacks on the UI thread; before API 28 a
		// main-looper Handler is wrapped instead.
		int nSdkVersion = Build.VERSION.SDK_INT;
		Executor oExecutor;
		if (nSdkVersion >= Build.VERSION_CODES.P) {
			oExecutor = ContextCompat.getMainExecutor(this);
		} else {
			oExecutor = ExecutorCompat.create(new Handler(getMainLooper()));
		}
		displayExecutor = oExecutor;
		WindowAreaController wac = WindowAreaController.Companion.getOrCreate();
		this.windowAreaController = new WindowAreaControllerCallbackAdapter(wac);

		// Retiré dans onPause, pour qu'un seul écouteur tienne l'activité
		this.windowAreaInfoListener = (windowAreaInfos) -> {
					for(WindowAreaInfo oInfo : windowAreaInfos)
						AlarmActivity.this.onRearDisplayModeStateUpdate(oInfo);
				};
		this.windowAreaController
				.addWindowAreaInfoListListener(displayExecutor, windowAreaInfoListener);

		m_handler = new Handler(getMainLooper());
		// Ferme l'écran si l'alarme a été remplacée ou arrêtée ailleurs
		m_handler.postDelayed(() -> {
			if(AlarmService.currentAlarm != instance)
				finish();
		}, 500);
		// A dawn length of zero or less turns the simulation off, leaving the layout's own colors.
		if(instance.dureeAube > 0)
		{
			applySimulationAube();
			// The runnable reposts itself every 500 ms only while alarmPlaying stays true, so the
			// fade stops advancing once the alarm is silent.
			if(instance.alarmPlaying)
			{
				// Rafraîchit la simulation d'aube tant que l'alarme sonne
				m_handler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						applySimulationAube();
						if(instance.alarmPlaying)
							m_handler.postDelayed(this, 500);
					}
				}, 500);
			}
			else
			{
				applySimulationAube();
			}
		}

		// Remaining moves are spent on clicks, so here the button is moved once and the counter
		// drops by one.
		if(instance.moveStopButton > 0)
			randomizeStopButtonLocation();
		else
		{
			for(TextView oStopButton : m_stopButton)
				centerStopButton(oStopButton);
		}
	}

	/**
	 * Undoes what onResume set up, so a later resume registers only one new listener.
	 */
	@Override
	public final void onPause()
	{
		if(m_handler != null)
			m_handler.removeMessages(0);
		if(windowAreaController != null)
			windowAreaController.removeWindowAreaInfoListListener(windowAreaInfoListener);
		AlarmApp.instance.updateAlarm();
		super.onPause();
	}

	/**
	 * Called with null from the maths dialog, so the oButton argument is not used. Each pass
	 * handles only one stage: moves first, then one maths question, then the real stop.
	 */
	public void stopAlarm(View oButton)
	{
		if(instance.moveStopButton > 0)
			randomizeStopButtonLocation();
		else if(instance.mathematics > 0)
		{
			int operand1 = 0;
			int operand2 = 0;
			String operator = "+";
			int expectedAnswer = -1;

			// Operands are 0 to 9; results are integers, and any draw with a negative result is
			// thrown away. For example 3 - 7 = -4 is redrawn, while 7 ÷ 2 is kept as 3 through
			// integer division.
			Random random = new Random();
			do
			{
				int op1 = random.nextInt(10);
				int op2 = random.nextInt(10);
				
				operator = switch (random.nextInt(4))
				{
					case 0 -> "+";
					case 1 -> "-";
					case 2 -> "×";
					default ->
					{
						// Bumps a zero divisor to 1 so division cannot throw.
						if(op2 == 0) op2++;
						yield "÷";
					}
				};

				int result = switch (operator)
				{
					case "+" -> op1 + op2;
					case "-" -> op1 - op2;
					case "×" -> op1 * op2;
					case "÷" -> op1 / op2;
					default -> -1;
				};

				if(result >= 0)
				{
					operand1 = op1;
					operand2 = op2;
					expectedAnswer = result;
				}
			} while(expectedAnswer < 0);


			// Inflate the custom layout
			View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_math_input, null);
			final EditText editTextAnswer = dialogView.findViewById(R.id.editTextAnswer);
			TextView questionTextView = dialogView.findViewById(R.id.textViewQuestion);

			// Set the question text
			String questionText = String.format("%d %s %d = ?", operand1, operator, operand2);
			questionTextView.setText(questionText);

			// Build the AlertDialog
			MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, R.style.MaterialAlertDialog);
				// The listener keeps the expected answer and checks it after the dialog closes.
				builder.setTitle(R.string.dlg_maths_title)
						.setView(dialogView) // Set the custom layout
						.setPositiveButton(R.string.dlg_maths_btn_ok, new MathsAnswerClickListener(this, editTextAnswer, expectedAnswer));

			// Show the dialog
			builder.create().show();
			return;
		}
		else
		{
			// If the service cannot be started, the alarm instance is stopped directly so the
			// sound still ends.
			try
			{
				Intent stopAlarmIntent = new Intent(this, AlarmService.class);
				stopAlarmIntent.putExtra("AlarmId", instance.alarme.getId());
				stopAlarmIntent.setAction("STOP_ALARM_ACTION");
				startService(stopAlarmIntent);
			}
			catch (Throwable t)
			{
				Log.e("Alarm", "Impossible d'arreter l'alarme par le service", t);
				instance.stop();
			}

			if(rearScreenWindowAreaSession != null)
			{
				try
				{
					rearScreenWindowAreaSession.close();
					rearScreenWindowAreaSession = null;
				}
				catch (Exception e)
				{
					Log.e("AlarmActivity", e.getMessage(), e);
				}
			}
			// A Long.MIN_VALUE id finishes only this screen; any other id closes every activity in
			// the task.
			if(this.instance.alarme.getId() != Long.MIN_VALUE)
			{
				finishAffinity();
			}
			else
				finish();
		}
	}

	/**
	 * The mean of the four paddings becomes the unit: the chosen side gets 0, the opposite side 2
	 * units, and the centred choice gets 1 unit on each side. With paddings 10, 20, 30, 40 the
	 * unit is 25, so left alignment gives left 0 and right 50.
	 */
	public void randomizeStopButtonLocation(View v)
	{
		int nTop = v.getPaddingTop();
		int nLeft = v.getPaddingLeft();
		int nBottom = v.getPaddingBottom();
		int nRight = v.getPaddingRight();
		int nBigWidth = (nTop+nLeft+nBottom+nRight)/4;

		RelativeLayout.LayoutParams params =
				(RelativeLayout.LayoutParams) v.getLayoutParams();

		// Désactive toutes les anciennes règles
		int[] rules = params.getRules();
		// Rule indices are the RelativeLayout verbs, so this clears every earlier alignment before
		// adding new ones.
		for(int i=0; i<rules.length; i++)
			params.removeRule(i);

		// Ajoute une nouvelle règle
		double dRandom = Math.random();

		// Each axis picks one of three positions with roughly equal chance.
		if(dRandom < 0.333)
		{
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			nLeft = 0;
			nRight = nBigWidth << 1;
		}
		else if(dRandom < 0.667)
		{
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			nLeft = nBigWidth;
			nRight = nBigWidth;
		}
		else
		{
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			nLeft = nBigWidth << 1;
			nRight = 0;
		}

		dRandom = Math.random();
		if(dRandom < 0.333)
		{
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			nTop = 0;
			nBottom = nBigWidth << 1;
		}
		else if(dRandom < 0.667)
		{
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			nTop = nBigWidth;
			nBottom = nBigWidth;
		}
		else
		{
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			nTop = nBigWidth << 1;
			nBottom = 0;
		}

		// Applique
		v.setLayoutParams(params);
		// et applique ses marges internes
		v.setPadding(nLeft, nTop, nRight, nBottom);

	}

	/**
	 * Clears the same rules and centres the button, leaving its padding as it is.
	 */
	public void centerStopButton(View v)
	{
		RelativeLayout.LayoutParams params =
				(RelativeLayout.LayoutParams) v.getLayoutParams();

		// Désactive toutes les anciennes règles
		int[] rules = params.getRules();
		for(int i=0; i<rules.length; i++)
			params.removeRule(i);

		// Ajoute une nouvelle règle
		params.addRule(RelativeLayout.CENTER_IN_PARENT);

		// Applique
		v.setLayoutParams(params);
	}

	/**
	 * Decrements the counter before moving, so a count of 2 allows two moves before the maths
	 * stage.
	 */
	public final void randomizeStopButtonLocation()
	{
		instance.moveStopButton--;
		for(TextView oStopButton : m_stopButton)
			randomizeStopButtonLocation(oStopButton);
	}

	/**
	 * Runs on each resume and on every 500 ms refresh, recomputing from the alarm's start time
	 * instead of a stored step.
	 */
	public final void applySimulationAube()
	{
		int[] oDebutColor =   {0xFE, 0x40, 0x00};
		int[] oFinColor =     {0xFE, 0xFE, 0xA0};
		// Elapsed milliseconds are divided as longs, so the position advances in whole seconds
		// before being scaled by dureeAube. With dureeAube 600 and 450 s elapsed, the position is
		// 0.75.
		float fPosition = (System.currentTimeMillis()-instance.alarmStartTS)/1000;
		if(fPosition < 0F)
			fPosition = 0F;
		else
			fPosition /= instance.dureeAube;
		try
		{
			WindowManager.LayoutParams oParams = getWindow().getAttributes();
			// Brightness stays at 0.01 for the first half and then rises twice as fast: 0.75 gives
			// 0.01 + 0.25 × 2 = 0.51. The 0.495 cap holds the value at 1.0 at most.
			if(fPosition < 0.5)
				oParams.screenBrightness = 0.01F;
			else
			{
				float fIntPart = Math.min(0.495F, fPosition-0.5F);
				oParams.screenBrightness = Math.min(1.0F, 0.01F + fIntPart * 2F);
			}
			getWindow().setAttributes(oParams);
		}
		catch (Throwable t)
		{
			Log.e("AlarmActivity", t.getMessage(), t);
		}

		// Below half, each channel goes from black to the end color along a curve. At 0.25, red is
		// 254 × 0.5 = 127 and green is (190 × 0.5 + 64) × 0.5 = 79. From 0.5 on, the end color is
		// used unchanged.
		if(fPosition < 0.5)
		{
			for(int i=0; i<oDebutColor.length; i++)
				oFinColor[i] = (int)(((oFinColor[i] - oDebutColor[i]) * fPosition * 2 + oDebutColor[i]) * fPosition * 2);
		}
		int nColor = Color.rgb(oFinColor[0], oFinColor[1], oFinColor[2]);
		for(View oRootView : m_rootLayout)
				oRootView.setBackgroundColor(nColor);

		// White text on the dark early background, black once the position reaches 0.2.
		int nTextColor = Color.WHITE;
		if(fPosition >= 0.2F)
			nTextColor = Color.BLACK;
		for(TextView oStopButton : m_stopButton)
			oStopButton.setTextColor(nTextColor);
	}

	/**
	 * Holds the activity, the answer field and the expected result for one dialog, since the
	 * question is built fresh on each press.
	 */
	private static class MathsAnswerClickListener implements DialogInterface.OnClickListener
	{
		private final AlarmActivity activity;
		private final EditText answerField;
		private final int nExpectedAnswer;

		public MathsAnswerClickListener(AlarmActivity activity, EditText answerField, int correctAnswer)
		{
			this.activity = activity;
			this.answerField = answerField;
			this.nExpectedAnswer = correctAnswer;
		}

		@Override
		public void onClick(DialogInterface dialog, int nClickedButton)
		{
			// Validate the user's answer
			int userAnswer = -1;
			// Input that cannot be parsed keeps -1, which never equals an expected answer because
			// those are never negative.
			try
			{
				userAnswer = Integer.parseInt(answerField.getText().toString());
			}
			catch (NumberFormatException ignore)
			{
			}
			if(userAnswer == nExpectedAnswer)
			{
				activity.instance.mathematics--;
			}
			else
			{
				Toast.makeText(activity, R.string.dlg_maths_faux, Toast.LENGTH_LONG).show();
			}
			// Called after both right and wrong answers, so the next question appears until
			// mathematics reaches zero, and then the alarm stops.
			activity.stopAlarm(null);
		}
	}

	/**
	 * Starts at most one presentation: it only acts while no session is stored and the area
	 * reports the present capability as available.
	 */
	private void onRearDisplayModeStateUpdate(WindowAreaInfo windowAreaInfo) {

		WindowAreaCapability capability = windowAreaInfo.getCapability(WindowAreaCapability.Operation.OPERATION_PRESENT_ON_AREA);
		if(this.rearScreenWindowAreaSession == null && capability != null
				&& WindowAreaCapability.Status.WINDOW_AREA_STATUS_AVAILABLE.equals(capability.getStatus()))
		{
			this.rearScreenWindowAreaInfo = windowAreaInfo;
			Executor executor = this.displayExecutor;
			this.windowAreaController.presentContentOnWindowArea(windowAreaInfo.getToken(), this, executor,
					new WindowAreaPresentationSessionCallback()
					{
						@Override
						public void onSessionStarted(WindowAreaSessionPresenter session)
						{
							// Stored so that stopAlarm can close the rear presentation.
							rearScreenWindowAreaSession = (RearDisplayPresentationSessionPresenterImpl) session;
						}

						@Override
						public void onSessionEnded(Throwable t)
						{
							AlarmActivity.this.onSessionEnded(t != null ? new RuntimeException(t) : null);
						}

						@Override
						public void onContainerVisibilityChanged(boolean state)
						{
							// Notifié quand le contenu présenté sur l'écran arrière change de visibilité
							Log.i("xx", "Presentation state updated to " + state);
						}
					});
		}
	}

	/**
	 * Clears the stored session so a later availability update can start a new presentation.
	 */
	public final void onSessionEnded(RuntimeException t)
	{
		Log.e("xx", "end of session");
		if(t != null)
		{
			Log.e("xx", "Something was broken: " + t.getMessage());
			Log.e("AlarmActivity", t.getMessage(), t);
		}
		rearScreenWindowAreaSession = null;
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK lets a non-activity context such as a service start this screen.
	 */
	public static Intent createLaunchIntent(ContextWrapper oContext)
	{
		Intent oLaunchIntent = new Intent(oContext, AlarmActivity.class);
		oLaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);

		return oLaunchIntent;
	}
}
