/*
 * A SIP phone's main screen that throws away and rebuilds its whole view tree in render() whenever
 * state changes. render() shows the call screen (voice, in-call keypad or video) while
 * SipService.instance holds a call, and otherwise one of four pages: dialer keypad, call history,
 * contacts or profile. Screen state lives in fields that outlast each rebuild, while call state is
 * read directly from SipService.instance. The receiver and the one-second timer run between
 * onStart and onStop, and the static visibility flags are set in onResume. Camera, microphone and
 * notification requests resume in onRequestPermissionsResult, matched by request code.
 */
package am.skynet.sip;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Outline;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.core.AudioDevice;
import org.linphone.core.Call;

/**
 * The same class also drives CallActivity. For that subclass, onResume skips the updater, the
 * auto-connect and the background offer, and it keeps the shared render logic.
 */
public class MainActivity extends Activity {
    /**
     * Static, so it is shared by every instance, including the call screen subclass. shown is the
     * screen that last set it, so a screen that stops after another has resumed leaves it alone.
     */
    static boolean visible; static MainActivity shown;
    /**
     * Both are replaced on every full render. body is the weighted area between the header and the
     * bottom navigation, and each page builder adds its views to it.
     */
    LinearLayout root, body;
    /**
     * digits points at the number view of the keypad built most recently. That is an EditText on
     * the dial page and a plain TextView inside a call. timer is set only when a call layout shows
     * a running clock, and it is nulled at the start of each full rebuild so tick stops writing
     * into a detached view.
     */
    TextView digits, timer;
    /**
     * Created in onCreate, started in onResume (main screen only), stopped in onPause and
     * destroyed in onDestroy. The profile page's update button calls check(true) on it.
     */
    Updater updater;
    /**
     * Timestamp of the last dial that CallGuard accepted, which CallGuard.check uses for its next
     * decision. It is reset to 0 when service.dial fails, so a failed attempt does not count
     * against the retry.
     */
    long lastDialAt=0;
    /**
     * page holds one of the four page titles tested in render and selectIntentPage. number is the
     * dial string shared by the keypad, tel: links and saved instance state.
     */
    String page="Клавиши", number="";
    /**
     * Survives rebuilds so the contacts search box is refilled with the same text and the same
     * filtered list.
     */
    String contactsQuery="";
    /**
     * dialerCollapsed is only written to and restored from instance state here. keypadOpen
     * switches the answered call screen to the DTMF pad. dtmfDigits echoes the tones sent and is
     * cut to its last 40 characters.
     */
    boolean dialerCollapsed=false, keypadOpen=false; String dtmfDigits="";
    boolean missedOnly=false;
    /**
     * Snapshot of UnreadState.seen taken once per history session. Missed entries newer than it
     * stay red and bold for as long as the user remains on the page, even after acknowledgeHistory
     * has advanced the stored mark.
     */
    long missedSeenBefore = 0;
    /**
     * historyRenderedThrough is the boundary last drawn, handed to UnreadState.historyViewed.
     * historySession stays true while the history page is shown continuously and is cleared by
     * onPause or by rendering any other page.
     */
    long historyRenderedThrough = 0; boolean historySession=false;
    String historyQuery="";
    /**
     * Holds the full JSON text of each selected history entry, so entries are matched by exact
     * text. Two identical entries are selected and deleted together. A non-empty set puts the
     * history page into selection mode.
     */
    final HashSet<String> selectedCalls = new HashSet<>();
    /**
     * Key of the single expanded history card, built as number:time:index. An empty string means
     * no card is expanded.
     */
    String expandedHistory="";
    /**
     * A video request saved across the camera permission prompt. startVideo reads these fields and
     * clears them.
     */
    String pendingVideoNumber=""; boolean pendingVideoAnswer=false;
    /**
     * SystemClock.elapsedRealtime of the request. Zero means none is pending, and startVideo drops
     * any request older than 60 seconds.
     */
    long pendingVideoAt=0;
    final int PURPLE=Color.rgb(43,16,76), INK=Color.rgb(26,20,38), MUTED=Color.rgb(112,101,132), BG=Color.rgb(250,248,252), PALE=Color.rgb(239,232,246), GREEN=Color.rgb(27,145,65);

    /**
     * Guards unregisterReceiver so onStop unregisters only a receiver that onStart actually
     * registered.
     */
    boolean receiverOn=false;
    /**
     * Set by takeAnswerIntent from a notification's answer action. consumeAnswerIntent uses it
     * once, after render has run.
     */
    boolean pendingNotificationAnswer=false;
    final Handler clock = new Handler();
    /**
     * Started by onStart and cancelled by onStop. It reposts itself every second whether or not a
     * timer view exists.
     */
    final Runnable tick = new Runnable(){public void run(){
        SipService service=SipService.instance;
        // Elapsed time since connectedAt is shown as minutes:seconds, so 125 s reads "02:05". Past
        // 99 minutes the minutes grow to three digits, so 6000 s reads "100:00". Math.max keeps
        // the display at 00:00 if the wall clock moves behind connectedAt.
        if(timer!=null && service!=null && service.connectedAt>0){long seconds=Math.max(0,(System.currentTimeMillis()-service.connectedAt)/1000);timer.setText(String.format(Locale.ROOT,"%02d:%02d",seconds/60,seconds%60));}
        clock.postDelayed(this,1000);
    }};
    /**
     * Every state broadcast rebuilds the whole screen. The Profile page is skipped unless a call
     * is active or still on screen, because a rebuild would recreate its form fields from stored
     * values and discard unsaved typing.
     */
    boolean callShown;
    /**
     * A receiver registered without a Handler runs onReceive on the main thread, so render can
     * touch views here directly.
     */
    final BroadcastReceiver receiver = new BroadcastReceiver(){public void onReceive(Context c,Intent i){
        if(!page.equals("Профиль") || callShown || (SipService.instance!=null && SipService.instance.call!=null)) render();
    }};

    /**
     * Order matters here. The page and answer flag come from the launching intent first, and the
     * Updater must exist before onResume starts it.
     */
    @Override public void onCreate(Bundle saved){super.onCreate(saved);
        selectIntentPage(getIntent());
        takeAnswerIntent(getIntent());
        updater = new Updater(this);
        // When the activity is recreated, the saved number is restored and the tel: link is not
        // read again, so the user's edited number wins over the original intent.
        if(saved!=null){number=saved.getString("number","");dialerCollapsed=saved.getBoolean("dialerCollapsed",false);} else takePhoneLink(getIntent());getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); render();
    }

    /**
     * The state broadcast is matched only by this action string.
     */
    @Override protected void onStart(){super.onStart();IntentFilter f=new IntentFilter("am.skynet.sip.STATE");
        // On API 33 and later, RECEIVER_NOT_EXPORTED keeps other apps' broadcasts out. tick is
        // posted at once so the timer updates without a one-second delay.
        if(Build.VERSION.SDK_INT>=33)registerReceiver(receiver,f,Context.RECEIVER_NOT_EXPORTED);else registerReceiver(receiver,f);receiverOn=true;clock.post(tick);render();}

    @Override protected void onResume(){super.onResume();
        // shown records this instance, so onStop in an older screen that stops later does not
        // clear visibility.
        visible=true;shown=this;render();
        // While the screen is interactive, this activity itself shows the call, so the service's
        // incoming-call UI is hidden. onStop brings it back for an unanswered call.
        if(SipService.instance!=null&&getSystemService(PowerManager.class).isInteractive())SipService.instance.hideIncoming();
        boolean callScreen=this instanceof CallActivity;
        if(!callScreen) {
            updater.start();
            // The sms_login extra is removed after one use. Later resumes of the same intent then
            // fall back to autoConnectSaved instead of forcing the permission flow again.
            if(getIntent().getBooleanExtra("sms_login",false)){getIntent().removeExtra("sms_login");connectWithPermission();}
            else autoConnectSaved();
        }
        // Runs after render so an answer tapped in a notification is applied to the screen that
        // now shows the call.
        consumeAnswerIntent();
        checkCallScreenPermission();
        if(!callScreen)
            BackgroundSip.offer(this);
    }

    /**
     * Ending the session here makes the next visit to history take a fresh unread snapshot. The
     * ToneGenerator is released and keyFeedback recreates it lazily.
     */
    @Override protected void onPause(){historySession=false;
        if(keyTones!=null){keyTones.release();keyTones=null;}
        visible=false;updater.stop();
        super.onPause();
    }
    @Override protected void onDestroy(){updater.destroy();super.onDestroy();}

    /**
     * The static flags are cleared only if this instance is still the screen that last resumed. An
     * unanswered incoming call that is still ringing is handed back to the service, full-screen
     * when the display is off.
     */
    @Override protected void onStop(){if(shown==this){visible=false;shown=null;}
        SipService service=SipService.instance;
        if(service!=null&&service.call!=null&&service.incoming&&!service.answered)
            service.showIncoming(!getSystemService(PowerManager.class).isInteractive());
        // The receiver and tick stop together, so no render or timer update reaches a stopped
        // activity.
        if(receiverOn){unregisterReceiver(receiver);receiverOn=false;}clock.removeCallbacks(tick);super.onStop();}
    @Override protected void onSaveInstanceState(Bundle state){state.putString("number",number);state.putBoolean("dialerCollapsed",dialerCollapsed);super.onSaveInstanceState(state);}
    /**
     * Prompts for the API 34 full-screen-intent permission at most once per 300000 ms (5 minutes).
     * It asks only after microphone access is granted and while no call is active.
     */
    void checkCallScreenPermission(){
        if(checkSelfPermission(Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED)return;
        if(Build.VERSION.SDK_INT<34)return;
        if(getSystemService(NotificationManager.class).canUseFullScreenIntent())return;
        if(SipService.instance!=null&&SipService.instance.call!=null)return;
        SharedPreferences ui=getSharedPreferences("ui",0);
        long asked=ui.getLong("asked_call_screen_at",0),now=System.currentTimeMillis();
        // For example, asked at t and now at t+120000 skips the prompt, while t+300000 asks again.
        // A stored time in the future (clock moved back) fails now>=asked, so it prompts and
        // overwrites it.
        if(asked>0&&now-asked<300000&&now>=asked)return;
        // The timestamp is stored before the dialog shows, so rotating or resuming during the
        // dialog does not stack a second prompt.
        ui.edit().putLong("asked_call_screen_at",now).apply();
        new AlertDialog.Builder(this).setCancelable(false).setTitle("Экран входящего звонка").setMessage("Разрешите полноэкранные уведомления ORBITA SIP. Тогда входящий звонок будет появляться на весь экран поверх блокировки, как в WhatsApp, и ответить можно без PIN-кода. Сейчас звонок приходит только уведомлением.").setPositiveButton("Разрешить",(d,w)->openCallScreenSettings()).setNegativeButton("Позже",null).show();
    }
    /**
     * On API 34 and later it opens the system page for this package and returns without a toast.
     * If that launch throws, it toasts the instruction text instead. Below 34 it only toasts that
     * full-screen calls are already on.
     */
    void openCallScreenSettings(){String message="Полноэкранные звонки включены";if(Build.VERSION.SDK_INT>=34){message="Откройте разрешения ORBITA SIP в настройках Android";try{startActivity(new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,Uri.parse("package:"+getPackageName())));return;}catch(Exception ignored){}}toast(message);} 

    /**
     * setIntent makes later getIntent calls (the sms_login check in onResume) see this intent.
     * render runs before consumeAnswerIntent so the call screen exists when the answer is applied.
     */
    @Override protected void onNewIntent(Intent intent){super.onNewIntent(intent);setIntent(intent);selectIntentPage(intent);takePhoneLink(intent);takeAnswerIntent(intent);render();consumeAnswerIntent();}
    /**
     * Accepts only VIEW or DIAL intents with a tel: URI. Whitespace, parentheses, dots and hyphens
     * are removed, and the result must be an optional + followed by 1 to 20 digits. For example
     * "+7 (900) 123-45-67" becomes "+79001234567". Input longer than 128 characters is dropped
     * without a toast.
     */
    void takePhoneLink(Intent intent){
        if(intent==null||(!Intent.ACTION_VIEW.equals(intent.getAction())&&!Intent.ACTION_DIAL.equals(intent.getAction())))return;
        Uri data=intent.getData();
        if(data==null||!"tel".equalsIgnoreCase(data.getScheme()))return;
        String raw=data.getSchemeSpecificPart();
        if(raw==null||raw.length()>128)return;
        String normal=raw.replaceAll("[\\s().-]","");
        if(!normal.matches("[+]?[0-9]{1,20}")){toast("Некорректный номер телефона");return;}
        number=normal; page="Клавиши";
    }
    /**
     * A missing or unknown page extra leaves the current page unchanged, since contains(null) is
     * false.
     */
    void selectIntentPage(Intent intent){
        String requested=intent.getStringExtra("page");
        List<String> pages=Arrays.asList("Звонки","Контакты","Клавиши","Профиль");
        if(pages.contains(requested))page=requested;
    }

    /**
     * Keeps the screen on only while an incoming call rings unanswered. It shows over the lock
     * screen and wakes the display for any active call, and clears all of these once no call
     * remains.
     */
    void callWindow(){
        boolean active=SipService.instance!=null&&SipService.instance.call!=null;
        if(active&&SipService.instance.incoming&&!SipService.instance.answered)getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // API 27 added activity-level setters. Older releases use the equivalent window flags in
        // the branches below.
        if(Build.VERSION.SDK_INT>=27){setShowWhenLocked(active);setTurnScreenOn(active);}
        else if(active)getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel. At density 2.75, 10 dp is 27.5 + 0.5,
     * truncated to 28.
     */
    int dp(float dp){return (int)(dp*getResources().getDisplayMetrics().density+.5f);}
    GradientDrawable shape(int color,int radius){GradientDrawable d=new GradientDrawable();d.setColor(color);d.setCornerRadius(dp(radius));return d;}
    TextView text(String value,int size,int color,boolean bold){TextView t=new TextView(this);t.setText(value);t.setTextSize(size);t.setTextColor(color);if(bold)t.setTypeface(null,Typeface.BOLD);return t;}
    LinearLayout column(){LinearLayout l=new LinearLayout(this);l.setOrientation(LinearLayout.VERTICAL);return l;}
    void gap(LinearLayout l,int height){View v=new View(this);l.addView(v,new LinearLayout.LayoutParams(1,dp(height)));}
    Button button(String value,int color,Runnable action){Button b=new Button(this);b.setAllCaps(false);b.setText(value);b.setTextSize(16);b.setTextColor(Color.WHITE);b.setTypeface(null,Typeface.BOLD);b.setBackground(shape(color,22));b.setMinHeight(dp(52));b.setOnClickListener(v->action.run());return b;}
    void wide(LinearLayout l,View v){l.addView(v,new LinearLayout.LayoutParams(-1,dp(54)));}
    void toast(String value){Toast.makeText(this,value,Toast.LENGTH_LONG).show();}
    SipIcon icon(String name,int color,int size){SipIcon v=new SipIcon(this,name,color);v.setLayoutParams(new LinearLayout.LayoutParams(dp(size),dp(size)));return v;}
    /**
     * Looks up the saved contacts first, then caller_names, and falls back to the number itself.
     * Callers compare the result with the number to tell whether any name exists.
     */
    String contactName(String num){return getSharedPreferences("contacts",0).getString(num,getSharedPreferences("caller_names",0).getString(num,num));}
    /**
     * Takes the first letter of the first word and of the last word, split on spaces, then
     * upper-cased. "anna maria petrova" gives "AP", a single word gives one letter, and null or
     * empty gives "S".
     */
    String initials(String name){if(name==null||name.isEmpty())return "S";String[] parts=name.trim().split(" +");String value=parts[0].substring(0,1)+(parts.length>1?parts[parts.length-1].substring(0,1):"");return value.toUpperCase(Locale.getDefault());}
    void line(LinearLayout parent){View v=new View(this);v.setBackgroundColor(0xffe4dde9);parent.addView(v,new LinearLayout.LayoutParams(-1,dp(1)));}

    /**
     * The two video TextureViews are kept across renders so their surfaces survive while the same
     * video screen is rebuilt. render nulls them when no call remains.
     */
    TextureView videoRemote, videoPreview;
    TextView videoCallerName;
    LinearLayout videoControlsRow, videoRoot;
    /**
     * The call that asked to upgrade to video, checked again after the camera permission prompt.
     */
    Call pendingUpgradeCall;
    /**
     * The exact incoming call to answer with video. startVideo refuses to act if SipService has
     * moved to another call.
     */
    Call pendingAnswerCall;

    /**
     * Links each TextureView's surface lifecycle to the core's native window. A surface that is
     * already available never fires onSurfaceTextureAvailable, so it is attached immediately.
     * Returning true from onSurfaceTextureDestroyed lets the view release its SurfaceTexture.
     */
    void bindVideoSurface(TextureView target,boolean preview){
        target.setSurfaceTextureListener(new TextureView.SurfaceTextureListener(){
            @Override public void onSurfaceTextureAvailable(SurfaceTexture s,int w,int h){applyVideoSurface(target,preview,true);}
            @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture s){applyVideoSurface(target,preview,false);return true;}
            @Override public void onSurfaceTextureSizeChanged(SurfaceTexture s,int w,int h){}
            @Override public void onSurfaceTextureUpdated(SurfaceTexture s){}
        });
        if(target.isAvailable())applyVideoSurface(target,preview,true);
    }

    /**
     * Passes the TextureView itself to the core as the preview or remote window, or null to
     * release it. It does nothing while the service or core is missing, and logs each change to
     * CallDiag.
     */
    void applyVideoSurface(TextureView target,boolean preview,boolean attached){
        SipService service=SipService.instance;
        if(service==null||service.core==null)return;
        Object value=attached?target:null;
        if(preview)service.core.setNativePreviewWindowId(value);
        else service.core.setNativeVideoWindowId(value);
        CallDiag.add((preview?"preview":"remote")+" video window "+(attached?"attached":"released"));
    }

    /**
     * The action is cleared after use so the same intent, seen again through onNewIntent or
     * recreation, does not answer a later call.
     */
    void takeAnswerIntent(Intent intent){if(intent!=null&&"am.skynet.sip.ANSWER".equals(intent.getAction())){pendingNotificationAnswer=true;intent.setAction(null);}}
    /**
     * The flag is used once. It answers only an incoming call that is not yet answered, and
     * otherwise only logs and re-renders to show the existing call.
     */
    void consumeAnswerIntent(){
        if(!pendingNotificationAnswer)return; pendingNotificationAnswer=false;
        CallDiag.flag(); SipService service=SipService.instance;
        if(service==null||service.call==null){CallDiag.add("notification answer: no call to open");return;}
        if(service.incoming&&!service.answered){CallDiag.add("notification answer accepted, opening call screen");service.answer();}
        else CallDiag.add("notification answer: call already active, opening call screen");
        render();
    }
    /**
     * A reused TextureView must be removed from its old parent before it is added to a new
     * container, because addView rejects a child that already has a parent.
     */
    void detach(View view){if(view!=null&&view.getParent() instanceof ViewGroup)((ViewGroup)view.getParent()).removeView(view);}

    void render(){
        // Any render of another page ends the history session, so returning to history takes a new
        // unread snapshot.
        if(!page.equals("Звонки"))historySession=false;
        callWindow();
        boolean call=SipService.instance!=null&&SipService.instance.call!=null;
        callShown=call;
        // Volume keys adjust call volume during a call and ringer volume otherwise.
        setVolumeControlStream(call?AudioManager.STREAM_VOICE_CALL:AudioManager.STREAM_RING);
        // video is true only for an answered call whose current params have video enabled.
        SipService service=SipService.instance;boolean video=call&&service!=null&&service.answered&&service.call.getCurrentParams()!=null&&service.call.getCurrentParams().isVideoEnabled();
        // During video the decor stops fitting system windows so the picture fills the screen edge
        // to edge. videoScreen then applies the insets by hand.
        if(Build.VERSION.SDK_INT>=30)getWindow().setDecorFitsSystemWindows(!video);
        // If a video screen is already built and the call is still in video, only the controls and
        // caller name are refreshed. Rebuilding would recreate the layout around the TextureViews
        // and reattach their surfaces mid-call.
        if(call&&videoRoot!=null&&service.answered&&service.call.getCurrentParams().isVideoEnabled()){videoControls(service);if(videoCallerName!=null)videoCallerName.setText(service.callName());return;}
        // Every other path rebuilds from scratch, so the references to the old timer and video
        // views are dropped first.
        timer=null;videoRoot=null;videoControlsRow=null;
        // With no call, the cached surfaces and the pending upgrade go away, and a pending video
        // answer is discarded because its call has ended.
        if(!call){videoRemote=null;videoPreview=null;pendingUpgradeCall=null;
          if(pendingVideoAnswer){pendingVideoNumber="";pendingVideoAnswer=false;pendingAnswerCall=null;pendingVideoAt=0;}}
        int screen=call?PURPLE:BG;
        // Bars are transparent over video, purple during a voice call and light otherwise. The
        // light-bar flags below give dark icons on the light background.
        getWindow().setStatusBarColor(video?Color.TRANSPARENT:screen);getWindow().setNavigationBarColor(video?Color.TRANSPARENT:screen);
        if(Build.VERSION.SDK_INT>=29)getWindow().setNavigationBarContrastEnforced(!video);
        getWindow().getDecorView().setSystemUiVisibility(video?(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN):call?0:(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR|View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR));

        root=column();root.setBackgroundColor(screen);root.setPadding(dp(22),dp(10),dp(22),dp(8));
        // On API 30 and later the system bar heights are added to the base padding, so the content
        // clears the status and navigation bars.
        root.setOnApplyWindowInsetsListener((v,insets)->{if(Build.VERSION.SDK_INT>=30){Insets bars=insets.getInsets(WindowInsets.Type.systemBars());v.setPadding(dp(22),dp(10)+bars.top,dp(22),dp(8)+bars.bottom);}return insets;});
        setContentView(root);

        // A call replaces the whole page, including the bottom navigation.
        if(call){callScreen(service);return;}

        // Only the keypad page gets this header, showing the account, registration status and an
        // avatar that opens the profile.
        if(page.equals("Клавиши")){LinearLayout head=new LinearLayout(this);head.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout brand=column();brand.addView(text("ORBITA SIP",23,PURPLE,true));gap(brand,5);
            String user=getSharedPreferences("account",0).getString("user","");
            brand.addView(text((SipService.registered?"● ":"○ ")+SipService.status+(user.isEmpty()?"":" · "+user),12,SipService.registered?GREEN:MUTED,false));
            head.addView(brand,new LinearLayout.LayoutParams(0,-2,1));
            TextView avatar=text(user.isEmpty()?"S":initials(contactName(user)),20,Color.WHITE,true);avatar.setGravity(Gravity.CENTER);avatar.setBackground(shape(0xff5b3d75,30));head.addView(avatar,new LinearLayout.LayoutParams(dp(40),dp(40)));avatar.setOnClickListener(v->{page="Профиль";render();});
            root.addView(head);gap(root,16);line(root);gap(root,14);
        }

        // body takes the remaining height with weight 1, so the page fills the space above the
        // navigation bar.
        body=column();root.addView(body,new LinearLayout.LayoutParams(-1,0,1));
        // An unknown page value falls back to the keypad.
        switch(page){case "Профиль":profile();break; case "Контакты":contacts();break; case "Клавиши":keypad(body,false);break; case "Звонки":history();break;default:keypad(body,false);break;}
        gap(root,12);line(root);gap(root,4);
        root.addView(BottomNav.create(this,page,selected->{
            // The chats tab opens ChatActivity without animation and leaves page unchanged. Any
            // other tab switches page and rebuilds.
            if(selected.equals("Чаты")){
                startActivity(new Intent(this,ChatActivity.class));
                overridePendingTransition(0,0);
                return;
            }
            page=selected;
            render();
        }));

    }

    /**
     * Prefers the stored last_dialed value when it is 1 to 40 characters of +, digits, * or #.
     * Otherwise it scans the history items in stored order and returns the first outgoing entry
     * with a valid number. It returns "" when nothing qualifies or the JSON fails to parse.
     */
    String lastDialedNumber(){
        SharedPreferences store=getSharedPreferences("history",0);
        String saved=store.getString("last_dialed","");
        if(saved.matches("[+0-9*#]{1,40}"))return saved;
        try{
            JSONArray a=new JSONArray(store.getString("items","[]"));
            for(int i=0;i<a.length();i++){
                JSONObject c=a.optJSONObject(i);
                if(c!=null&&("outgoing".equals(c.optString("direction"))||"Исходящий".equals(c.optString("type")))){
                    String number=c.optString("number");
                    if(number.matches("[+0-9*#]{1,40}"))return number;
                }
            }
        }catch(JSONException ignored){}
        return "";
    }

    ToneGenerator keyTones;

    /**
     * Haptic feedback is always given. A tone plays only in normal ringer mode, and keys other
     * than 0 to 9, * and # stay silent.
     */
    void keyFeedback(View view,String digit){
        view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        AudioManager audio=getSystemService(AudioManager.class);
        if(audio==null||audio.getRingerMode()!=AudioManager.RINGER_MODE_NORMAL)return;
        int tone;
        if(digit.equals("*"))tone=ToneGenerator.TONE_DTMF_S;
        else if(digit.equals("#"))tone=ToneGenerator.TONE_DTMF_P;
        else if(digit.length()==1&&digit.charAt(0)>='0'&&digit.charAt(0)<='9')tone=digit.charAt(0)-'0';
        else return;
        // The generator is created once at volume 55 and each tone lasts 85 ms. A failure to
        // create or start it is ignored and that keypress stays silent.
        try{if(keyTones==null)keyTones=new ToneGenerator(AudioManager.STREAM_DTMF,55);keyTones.startTone(tone,85);}catch(RuntimeException ignored){}
    }

    /**
     * On the dial page the key replaces the current selection or is inserted at the cursor. For
     * example, "123" with the cursor after "1" becomes "1923". The text watcher then copies the
     * field into number, and the length filter caps it at 40. The in-call TextView path appends to
     * number up to 40 characters.
     */
    void insertDialDigit(String key){
        if(digits instanceof EditText){
            EditText field=(EditText)digits;
            int start=field.getSelectionStart(),end=field.getSelectionEnd();
            if(start<0||end<0){start=field.length();end=start;}
            field.getText().replace(Math.min(start,end),Math.max(start,end),key);
        }else{
            if(number.length()<40)number+=key;
            digits.setText(number);
        }
    }

    /**
     * Deletes the selection if there is one, otherwise the character before the cursor. With the
     * cursor at position 0 nothing changes. The TextView path drops the last character of number.
     */
    void deleteDialDigit(){
        if(digits instanceof EditText){
            EditText field=(EditText)digits;
            int start=field.getSelectionStart(),end=field.getSelectionEnd();
            if(start<0||end<0){start=field.length();end=start;}
            int from=Math.min(start,end),to=Math.max(start,end);
            if(from!=to)field.getText().delete(from,to);
            else if(from>0)field.getText().delete(from-1,from);
        }else{
            if(!number.isEmpty())number=number.substring(0,number.length()-1);
            digits.setText(number);
        }
    }

    /**
     * Builds either the dial page (fromCall false) or the keypad embedded in an answered call
     * (fromCall true). In the in-call case, keys send DTMF and the green button only returns to
     * the call view.
     */
    void keypad(LinearLayout parent,boolean fromCall){int ink=fromCall?Color.WHITE:INK;
        TextView title=text(fromCall?"Клавиатура":"Набрать номер",21,ink,true);title.setGravity(Gravity.CENTER);parent.addView(title);gap(parent,12);
        LinearLayout row=new LinearLayout(this);row.setGravity(Gravity.CENTER_VERTICAL);row.addView(new View(this),new LinearLayout.LayoutParams(dp(34),1));
        // The dial field accepts only + 0-9 * #, up to 40 characters, and never raises the soft
        // keyboard, so input comes from the on-screen keys or a paste. The cursor starts at the
        // end.
        if(fromCall)digits=text(number,36,ink,false); else { EditText f=new EditText(this);f.setSingleLine(true);f.setInputType(InputType.TYPE_CLASS_PHONE);f.setKeyListener(DigitsKeyListener.getInstance("+0123456789*#"));f.setFilters(new InputFilter[]{DigitsKeyListener.getInstance("+0123456789*#"),new InputFilter.LengthFilter(40)});f.setShowSoftInputOnFocus(false);f.setTextSize(36);f.setTextColor(ink);f.setTypeface(Typeface.DEFAULT);f.setBackground(null);f.setPadding(0,0,0,0);f.setContentDescription("Номер телефона");f.setLongClickable(true);f.setText(number);f.setSelection(f.length());digits=f; }
        // A tap deletes one character. A long press clears both number and the field at once.
        digits.setGravity(Gravity.CENTER);row.addView(digits,new LinearLayout.LayoutParams(0,dp(47),1));SipIcon back=icon("back",fromCall?Color.WHITE:MUTED,27);LinearLayout backBtn=column();backBtn.setGravity(Gravity.CENTER);backBtn.addView(back);backBtn.setOnClickListener(v->{deleteDialDigit();});backBtn.setContentDescription("Удалить цифру; удерживайте, чтобы очистить номер");backBtn.setOnLongClickListener(v->{number="";digits.setText("");v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);return true;});row.addView(backBtn,new LinearLayout.LayoutParams(dp(34),dp(47)));parent.addView(row);

        // A single space is shown when there is no name, so the line keeps its 20 dp height and
        // the keypad does not jump.
        TextView name=text(number.isEmpty()||contactName(number).equals(number)?" ":contactName(number),13,fromCall?0xffdfd0f2:MUTED,false);name.setGravity(Gravity.CENTER);name.setSingleLine(true);name.setEllipsize(TextUtils.TruncateAt.END);parent.addView(name,new LinearLayout.LayoutParams(-1,dp(20)));
        // During a call the keys go straight into the call screen; otherwise into the pull-up sheet.
        LinearLayout sheet=fromCall?parent:column();    LinearLayout hints=column();
        // On the dial page the keys go into a separate column that DialerSheet stacks with the
        // scrolling hint list. That sheet takes the remaining height.
        if(!fromCall){ScrollView hintScroll=new ScrollView(this);hintScroll.setFillViewport(false);hintScroll.setVerticalScrollBarEnabled(true);hintScroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);hintScroll.setClipToPadding(false);hintScroll.addView(hints,new FrameLayout.LayoutParams(-1,-2));parent.addView(new DialerSheet(this,hintScroll,sheet),new LinearLayout.LayoutParams(-1,0,1));}
        // Only the EditText gets a watcher. It keeps number in sync with every edit, including
        // pastes and deletions, and refreshes the contact name and DialerUi hints.
        DialerUi.hints(this,hints,number,fromCall);        if(digits instanceof EditText)digits.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int start,int count,int after){}public void onTextChanged(CharSequence s,int start,int before,int count){number=s.toString();String actualName=contactName(number);name.setText(number.isEmpty()||actualName.equals(number)?" ":actualName);DialerUi.hints(MainActivity.this,hints,number,fromCall);}public void afterTextChanged(Editable s){}});
        gap(sheet,14);
        String[] keys={"1","2","3","4","5","6","7","8","9","*","0","#"};
        // Letter captions line up index by index with keys. An empty string adds no caption line,
        // and "+" sits under 0.
        String[] letters={"","ABC","DEF","GHI","JKL","MNO","PQRS","TUV","WXYZ","","+",""};

        LinearLayout grid=column(); sheet.addView(grid,new LinearLayout.LayoutParams(-1,0,1));
        // A 4 by 3 grid. Rows and cells split the space by weight, so the keys stretch to fill the
        // sheet.
        for(int r=0;r<4;r++){LinearLayout k=new LinearLayout(this);grid.addView(k,new LinearLayout.LayoutParams(-1,0,1));
            // A tap gives feedback, inserts the key and updates the name line. In a call it also
            // sends the key as DTMF. Long presses go to DialerUi.longPress, which the content
            // description tells users is speed dial.
            for(int col=0;col<3;col++){String key=keys[r*3+col];LinearLayout circle=column();circle.setGravity(Gravity.CENTER);circle.setBackground(shape(fromCall?0xff43245f:0xfff1edf2,17));TextView digit=text(key,29,ink,false);digit.setGravity(Gravity.CENTER);circle.addView(digit);if(!letters[r*3+col].isEmpty()){TextView letter=text(letters[r*3+col],10,fromCall?Color.WHITE:MUTED,false);letter.setGravity(Gravity.CENTER);circle.addView(letter);}String sub=DialerUi.keyCaption(this,key,fromCall);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,-1,1);lp.setMargins(dp(4),dp(4),dp(4),dp(4));k.addView(circle,lp);circle.setContentDescription(key+" "+letters[r*3+col]+(sub.isEmpty()?"":". Быстрый набор "+sub+", удерживайте для звонка"));circle.setOnClickListener(v->{keyFeedback(v,key);insertDialDigit(key);String actualName=contactName(number);name.setText(actualName.equals(number)?" ":actualName);if(fromCall&&SipService.instance!=null)SipService.instance.dtmf(key.charAt(0));});circle.setOnLongClickListener(v->DialerUi.longPress(this,v,key,fromCall));}}

        gap(sheet,16);          LinearLayout call=new LinearLayout(this);call.setGravity(Gravity.CENTER);call.setBackground(shape(fromCall?0xff43245f:GREEN,30));call.addView(icon("phone",Color.WHITE,23));call.addView(text((fromCall?"  Вернуться к звонку":"  Позвонить"),18,Color.WHITE,true));sheet.addView(call,new LinearLayout.LayoutParams(-1,dp(51)));
        call.setOnClickListener(v->{
            // In a call this button just rebuilds, which leaves the embedded keypad as it is.
            // keypadOpen is cleared only by the DTMF screen or a new call.
            if(fromCall){render();return;}
            // With an empty number the first tap fills in the last dialed number and re-renders
            // without dialing, so a second tap places the call.
            if(number.isEmpty()){number=lastDialedNumber();if(number.isEmpty())toast("Нет последнего набранного номера");else render();return;}
            // If the dial is refused while SIP is not registered, the profile page opens so the
            // user can connect.
            if(!callContact(number)&&!SipService.registered){page="Профиль";render();}
        });
    }

    ScrollView scroll(LinearLayout parent,LinearLayout content){ScrollView s=new ScrollView(this);s.setFillViewport(false);s.addView(content);parent.addView(s,new LinearLayout.LayoutParams(-1,-1));return s;}

    /**
     * Regaining focus, for example after a dialog or the notification shade, can mark history as
     * viewed.
     */
    @Override public void onWindowFocusChanged(boolean focused){super.onWindowFocusChanged(focused);if(focused)acknowledgeHistory();}
    void acknowledgeHistory(){
        // Acknowledges only while this screen is visible, focused, on history and not in a call,
        // using the boundary recorded by the last history render.
        if(visible&&hasWindowFocus()&&page.equals("Звонки")&&(SipService.instance==null||SipService.instance.call==null))UnreadState.historyViewed(this,historyRenderedThrough);
    }
    void history(){
        // The unread snapshot is taken once per session. Re-renders while the user stays on the
        // page keep the same highlight set.
        if(!historySession){missedSeenBefore=UnreadState.seen(this);historySession=true;}
        historyRenderedThrough=UnreadState.historyBoundary(this);
        // Posted so the check runs after the new layout is attached and focus state is current.
        body.post(this::acknowledgeHistory);
        // While visible, active notifications with id 201 and a tag starting "missed:" are
        // cancelled, since the list now shows those calls.
        if(visible)
            for(StatusBarNotification notification:getSystemService(NotificationManager.class).getActiveNotifications())
                if(notification.getId()==201&&notification.getTag()!=null&&notification.getTag().startsWith("missed:"))
                    getSystemService(NotificationManager.class).cancel(notification.getTag(),201);
        // A non-empty selection replaces the normal page with the selection view.
        if(!selectedCalls.isEmpty()){selectionHistory();return;}
        wide(body,button("Общие пропущенные",PURPLE,()->BusinessUi.open(this,"missed")));gap(body,8);
        LinearLayout top=new LinearLayout(this);top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(text("Звонки",26,PURPLE,true),new LinearLayout.LayoutParams(0,dp(56),1));
        // Choosing the missed item turns the filter on, and any other choice turns it off. Each
        // choice triggers a full rebuild.
        TextView scope=text(missedOnly?"Пропущенные ▾":"Все звонки ▾",12,PURPLE,true);scope.setGravity(Gravity.CENTER);scope.setPadding(dp(12),0,dp(12),0);top.addView(scope,new LinearLayout.LayoutParams(-2,dp(48)));scope.setOnClickListener(v->{PopupMenu menu=new PopupMenu(this,scope);menu.getMenu().add("Все звонки");menu.getMenu().add("Пропущенные");menu.setOnMenuItemClickListener(item->{missedOnly=item.getTitle().equals("Пропущенные");render();return true;});menu.show();});
        LinearLayout search=column();search.setGravity(Gravity.CENTER);search.addView(icon("search",PURPLE,22));search.setContentDescription("Поиск звонков");top.addView(search,new LinearLayout.LayoutParams(dp(44),dp(48)));
        body.addView(top);
        // The search field stays hidden unless a query is already active, so a query typed earlier
        // reappears expanded.
        EditText field=field("Имя или номер",false);field.setText(historyQuery);field.setTextSize(14);field.setVisibility(historyQuery.isEmpty()?View.GONE:View.VISIBLE);body.addView(field,new LinearLayout.LayoutParams(-1,dp(44)));
        // Hiding the field also clears its text. The watcher below then resets historyQuery and
        // refills the list.
        search.setOnClickListener(v->{field.setVisibility(field.getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE);if(field.getVisibility()==View.VISIBLE){field.requestFocus();((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(field,InputMethodManager.SHOW_IMPLICIT);}else{field.setText("");((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(field.getWindowToken(),0);}});
        LinearLayout logs=column();ScrollView logScroll=new ScrollView(this);logScroll.setClipToPadding(false);logScroll.setPadding(0,0,0,dp(12));logScroll.addView(logs);body.addView(logScroll,new LinearLayout.LayoutParams(-1,0,1));fillHistory(logs);
        // Typing refills only the log list rather than the whole page, so the field keeps focus
        // and the keyboard stays open.
        field.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int start,int count,int after){}public void onTextChanged(CharSequence s,int start,int before,int count){historyQuery=s.toString();fillHistory(logs);}public void afterTextChanged(Editable s){}});
    }

    /**
     * CallGuard normalises the target and returns a non-zero code for any reason not to dial. Its
     * message may be empty, in which case the refusal is silent. lastDialAt is set before dialing
     * and cleared again if dial returns false.
     */
    boolean callContact(String target){
        String normalized=CallGuard.clean(target);
        SipService service=SipService.instance;
        int result=CallGuard.check(normalized,ChatApi.user(this),service!=null&&service.call!=null,service!=null&&SipService.registered,System.currentTimeMillis(),lastDialAt);
        if(result!=0){
            String message=CallGuard.message(result);
            if(!message.isEmpty())toast(message);
            return false;
        }
        lastDialAt=System.currentTimeMillis();
        if(!service.dial(normalized)){
            lastDialAt=0;
            toast("Не удалось начать звонок");
            return false;
        }
        return true;
    }
    /**
     * The right-swipe action on a history card, and the call action for menu items and expanded
     * cards.
     */
    void swipeCall(String target){callContact(target);}
    /**
     * Opens the chat screen with the peer number as an extra.
     */
    void swipeChat(String target){startActivity(new Intent(this,ChatActivity.class).putExtra("peer",target));}
    /**
     * Turns a history row into a gesture target. A tap expands the row, a hold selects it, a right
     * swipe calls and a left swipe opens chat. The direction locks on the first move past a
     * threshold.
     */
    void historyGestures(View card,String target){
        // An array so the lambda and the listener can both write the flag. When true, the up event
        // after a long press does nothing else.
        final boolean[] longSelection={false};
        final Handler pressHandler=new Handler();
        // Fires after the system long-press timeout and runs the view's long-click listener, which
        // starts selection.
        final Runnable longPress=()->{longSelection[0]=true;card.performLongClick();};
        card.setOnTouchListener(new View.OnTouchListener(){
            float downX,downY;boolean horizontal,vertical;
            void reset(){card.setTranslationX(0);card.setAlpha(1);card.setBackgroundColor(Color.TRANSPARENT);card.getParent().requestDisallowInterceptTouchEvent(false);}
            @Override public boolean onTouch(View v,MotionEvent e){
                float dx=e.getX()-downX,dy=e.getY()-downY,touch=dp(10);
                switch(e.getActionMasked()){
                    // Returning true on down claims the gesture, so later events arrive here and
                    // this listener produces clicks itself.
                    case MotionEvent.ACTION_DOWN: longSelection[0]=false;pressHandler.postDelayed(longPress,ViewConfiguration.getLongPressTimeout());downX=e.getX();downY=e.getY();horizontal=vertical=false;return true;
                    case MotionEvent.ACTION_MOVE:
                    // Moving more than 10 dp in any direction cancels the pending long press.
                    if(Math.abs(dx)>touch||Math.abs(dy)>touch)pressHandler.removeCallbacks(longPress);
                    // Vertical wins when dy exceeds 10 dp and is larger than dx. Horizontal needs
                    // dx over 14 dp and more than 1.5 times dy, and then stops the parent
                    // ScrollView from taking the events.
                    if(!horizontal&&!vertical){
                        if(Math.abs(dy)>touch&&Math.abs(dy)>Math.abs(dx))vertical=true;
                        else if(Math.abs(dx)>dp(14)&&Math.abs(dx)>Math.abs(dy)*1.5f){horizontal=true;v.getParent().requestDisallowInterceptTouchEvent(true);}
                    }
                    // The tint shows the direction: green for right (call) and purple for left
                    // (chat).
                    if(horizontal){
                        v.setBackgroundColor(dx>0?0xffdef3e5:0xffe9def7);v.setAlpha(.85f);
                    }
                    return true;
                    case MotionEvent.ACTION_UP:{
                        pressHandler.removeCallbacks(longPress);
                        // A hold that already started selection only resets the card on release.
                        if(longSelection[0]){reset();return true;}
                        // A swipe commits past the larger of 80 dp and a quarter of the row width.
                        // For example, at density 3 on a 1080 px row that is max(240, 270) = 270
                        // px.
                        boolean commit=horizontal&&Math.abs(dx)>Math.max(dp(80),v.getWidth()*.25f);reset();
                        // Right calls and left opens chat. A release within 10 dp with no
                        // direction locked counts as a tap and runs the row's click listener.
                        if(commit){v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);if(dx>0)swipeCall(target);else swipeChat(target);}                        else if(!horizontal&&!vertical&&Math.abs(dx)<touch&&Math.abs(dy)<touch)v.performClick();
                        return true;
                    }
                    // When the parent takes over or the gesture is cancelled, the row is reset and
                    // nothing is triggered.
                    case MotionEvent.ACTION_CANCEL:
                    pressHandler.removeCallbacks(longPress);reset();return true;
                }
                return true;
            }
        });
    }
    /**
     * Rebuilds the list from stored history and restores the previous scroll offset after layout.
     * Any exception while parsing or building stops the loop quietly and keeps the rows added so
     * far.
     */
    void fillHistory(LinearLayout logs){int oldScroll=logs.getParent() instanceof ScrollView?((ScrollView)logs.getParent()).getScrollY():0;logs.removeAllViews();try{
        // Each entry is filtered by the missed flag and by a case-insensitive substring match on
        // name plus number. The card key includes the index, so two entries with the same number
        // and time still expand separately. Selection compares whole JSON strings.
        JSONArray a=new JSONArray(getSharedPreferences("history",0).getString("items","[]"));boolean any=false;int lastDay=-1;LinearLayout group=null;for(int i=0;i<a.length();i++){JSONObject c=a.getJSONObject(i);String numberValue=c.optString("number"),type=c.optString("type"),label=contactName(numberValue);if(label.equals(numberValue))label=c.optString("name",numberValue);if(missedOnly&&!type.equals("Пропущенный"))continue;if(!(label+numberValue).toLowerCase(Locale.getDefault()).contains(historyQuery.toLowerCase(Locale.getDefault())))continue;any=true;String key=numberValue+":"+c.optLong("time")+":"+i;boolean selectionMode=!selectedCalls.isEmpty(),selected=selectionMode&&selectedCalls.contains(c.toString()),expanded=!selectionMode&&key.equals(expandedHistory),missed=type.equals("Пропущенный");
            // A new day header and rounded group start whenever the yyyyMMdd day changes from the
            // previous shown entry. The same day appearing again later in the list gets a second
            // header. Headers read today, yesterday or a full local date.
            boolean unread=missed&&c.optLong("time")>missedSeenBefore;int day=Integer.parseInt(new SimpleDateFormat("yyyyMMdd",Locale.getDefault()).format(new Date(c.optLong("time"))));if(day!=lastDay){Calendar cal=Calendar.getInstance();int today=Integer.parseInt(new SimpleDateFormat("yyyyMMdd",Locale.getDefault()).format(cal.getTime()));cal.add(Calendar.DAY_OF_YEAR,-1);int yesterday=Integer.parseInt(new SimpleDateFormat("yyyyMMdd",Locale.getDefault()).format(cal.getTime()));TextView date=text(day==today?"Сегодня":day==yesterday?"Вчера":new SimpleDateFormat("d MMMM yyyy",Locale.getDefault()).format(new Date(c.optLong("time"))),13,MUTED,true);date.setPadding(dp(16),dp(18),0,dp(9));logs.addView(date);group=column();group.setBackground(shape(0xfff0ebf5,24));group.setClipToOutline(true);logs.addView(group,new LinearLayout.LayoutParams(-1,-2));lastDay=day;}
            // Selected and expanded cards get tinted backgrounds. Only the expanded card gets
            // vertical padding.
            LinearLayout card=column();card.setPadding(dp(16),dp(expanded?16:0),dp(16),dp(expanded?14:0));card.setBackgroundColor(selected?0xffe5d5f2:expanded?0xffe8dff1:Color.TRANSPARENT);
            LinearLayout line=new LinearLayout(this);line.setGravity(Gravity.CENTER_VERTICAL);line.setMinimumHeight(dp(54));line.setPadding(0,dp(9),0,dp(9));
            // In selection mode a check or circle replaces the direction icon, which shows missed,
            // outgoing or incoming by the type field.
            if(selectionMode){TextView mark=text(selected?"✓":"○",22,PURPLE,true);mark.setGravity(Gravity.CENTER);line.addView(mark,new LinearLayout.LayoutParams(dp(34),dp(34)));}else{SipIcon ic=icon(missed?"missed":type.equals("Исходящий")?"outgoing":"incoming",missed?0xffd65060:type.equals("Исходящий")?GREEN:MUTED,22);ic.setContentDescription(type);line.addView(ic,new LinearLayout.LayoutParams(dp(18),dp(18)));}
            // Unread missed calls show the name in red and bold. Expanding also shows the raw
            // number when it differs from the label.
            LinearLayout infoBox=column();infoBox.setPadding(dp(14),0,dp(12),0);TextView name=text(label,expanded?20:16,unread?0xffd6384c:INK,expanded||unread);name.setMaxLines(2);infoBox.addView(name);if(expanded&&!label.equals(numberValue)){TextView plain=text(numberValue,expanded?13:11,MUTED,false);plain.setPadding(0,dp(3),0,0);    infoBox.addView(plain);}line.addView(infoBox,new LinearLayout.LayoutParams(0,-2,1));
            // In selection mode a tap toggles the entry and rebuilds the page, because the
            // selection count and mode may change. Otherwise a tap toggles expansion and refills
            // just this list. Swipe gestures are attached only outside selection mode.
            TextView when=text(new SimpleDateFormat("HH:mm",Locale.getDefault()).format(new Date(c.optLong("time"))),12,missed?0xffd65060:MUTED,missed);when.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);line.addView(when,new LinearLayout.LayoutParams(dp(44),-2));card.addView(line);line.setOnClickListener(v->{if(selectionMode){if(selected)selectedCalls.remove(c.toString());else selectedCalls.add(c.toString());render();return;}expandedHistory=expanded?"":key;fillHistory(logs);});line.setOnLongClickListener(v->{historySelect(c);return true;});if(!selectionMode)historyGestures(line,numberValue);card.setOnLongClickListener(v->{historySelect(c);return true;});
            // The expanded card shows a duration line only for positive durations, so 125 s reads
            // "2 мин 5 сек". It also offers call, chat, video and details actions, and a save or
            // edit contact button depending on whether the number is already saved.
            if(expanded){gap(card,14);long sec=c.optLong("duration");String details=(type.equals("Исходящий")?"↗  ":"↙  ")+type+(sec>0?" · "+sec/60+" мин "+sec%60+" сек":"");card.addView(text(details,12,missed?0xffd65060:type.equals("Исходящий")?GREEN:MUTED,false));gap(card,16);LinearLayout actions=new LinearLayout(this);actions.setBaselineAligned(false);actions.addView(historyAction("phone","Звонок",GREEN,0xffdcefe4,()->swipeCall(numberValue)),new LinearLayout.LayoutParams(0,-2,1));actions.addView(historyAction("chat","Чат",PURPLE,0xffdfcdec,()->swipeChat(numberValue)),new LinearLayout.LayoutParams(0,-2,1));actions.addView(historyAction("video","Видео",PURPLE,0xffdfcdec,()->requestVideo(numberValue,false)),new LinearLayout.LayoutParams(0,-2,1));actions.addView(historyAction("details","История",MUTED,0xffe5ddeb,()->historyDetails(numberValue)),new LinearLayout.LayoutParams(0,-2,1));card.addView(actions);gap(card,14);TextView save=text(getSharedPreferences("contacts",0).contains(numberValue)?"Изменить контакт":"＋ Сохранить номер",13,PURPLE,true);save.setGravity(Gravity.CENTER);save.setBackground(shape(BG,16));card.addView(save,new LinearLayout.LayoutParams(-1,dp(44)));save.setOnClickListener(v->contactDialog(numberValue));

            }
            // A divider inset 48 dp on the left goes before every card except the first in its day
            // group.
            if(group.getChildCount()>0){View ln=new View(this);ln.setBackgroundColor(0xffddd5e5);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,dp(1));lp.setMargins(dp(48),0,dp(16),0);group.addView(ln,lp);}group.addView(card,new LinearLayout.LayoutParams(-1,-2));
        }
        if(!any)logs.addView(text("Звонков пока нет",16,MUTED,false));
    }catch(Exception ignored){}if(logs.getParent() instanceof ScrollView){ScrollView sv=(ScrollView)logs.getParent();sv.post(()->sv.scrollTo(0,oldScroll));}}

    /**
     * A round icon with a caption below. Both the circle and the caption run the same action.
     */
    LinearLayout historyAction(String iconName,String label,int tint,int bubble,Runnable action){
        LinearLayout column=column();column.setGravity(Gravity.CENTER);LinearLayout circle=column();circle.setGravity(Gravity.CENTER);circle.setBackground(shape(bubble,30));circle.addView(icon(iconName,tint,24));column.addView(circle,new LinearLayout.LayoutParams(dp(48),dp(48)));gap(column,6);
        TextView value=text(label,10,MUTED,false);value.setGravity(Gravity.CENTER);column.addView(value,new LinearLayout.LayoutParams(-2,-2));column.setContentDescription(label);circle.setContentDescription(label);circle.setOnClickListener(v->action.run());value.setOnClickListener(v->action.run());return column;
    }
    /**
     * The contacts page lists DialerUi contacts under a search box whose text is kept in
     * contactsQuery. Typing refills only the list, so focus is kept.
     */
    void contacts(){body.addView(text("Контакты",27,INK,true));gap(body,10);BusinessUi.staffButton(this,body);wide(body,button("＋ Добавить контакт",PURPLE,()->contactDialog()));gap(body,10);wide(body,button("Быстрый набор 2–9",PURPLE,()->DialerUi.settings(this)));gap(body,12);EditText search=field("Имя, номер или T9-цифры",false);search.setText(contactsQuery);search.setTextSize(14);body.addView(search,new LinearLayout.LayoutParams(-1,dp(46)));gap(body,6);body.addView(text("Нажмите строку, чтобы позвонить. Удерживайте — меню контакта и быстрый набор.",12,MUTED,false));gap(body,8);LinearLayout list=column();ScrollView scrollView=new ScrollView(this);scrollView.addView(list);body.addView(scrollView,new LinearLayout.LayoutParams(-1,0,1));DialerUi.fillContacts(this,list,contactsQuery);
        search.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int start,int count,int after){}public void onTextChanged(CharSequence s,int start,int before,int count){contactsQuery=s.toString();DialerUi.fillContacts(MainActivity.this,list,contactsQuery);}public void afterTextChanged(Editable s){}});}

    /**
     * Menu positions 0 to 3 map to call, chat, video and details, and any other position opens the
     * contact dialog.
     */
    void historyActions(String target){new AlertDialog.Builder(this).setTitle(contactName(target)+" · "+target).setItems(new String[]{"Позвонить","Написать в чат","Видеозвонок","Подробности звонков","Добавить / изменить контакт"},(d,which)->{if(which==0)swipeCall(target);else if(which==1)swipeChat(target);else if(which==2)requestVideo(target,false);else if(which==3)historyDetails(target);else contactDialog(target);}).setNegativeButton("Закрыть",null).show();}
    /**
     * Collects every history entry with exactly this number, formatted as date, type and duration,
     * in stored order. Parsing errors leave whatever was gathered so far, and no match shows an
     * empty message.
     */
    void historyDetails(String target){StringBuilder text=new StringBuilder();try{JSONArray a=new JSONArray(getSharedPreferences("history",0).getString("items","[]"));for(int i=0;i<a.length();i++){JSONObject c=a.getJSONObject(i);if(target.equals(c.optString("number"))){long s=c.optLong("duration");text.append(new SimpleDateFormat("dd.MM.yyyy HH:mm",Locale.getDefault()).format(new Date(c.optLong("time")))).append(" · ").append(c.optString("type")).append(" · ").append(s/60).append(" мин ").append(s%60).append(" сек\n\n");}}}catch(Exception ignored){}new AlertDialog.Builder(this).setTitle(contactName(target)).setMessage(text.toString()).setPositiveButton("Закрыть",null).show();}
    /**
     * Entering selection clears any expanded card and rebuilds, because selection mode changes the
     * whole layout.
     */
    void historySelect(JSONObject call){
        selectedCalls.add(call.toString());expandedHistory="";render();
    }
    void selectionHistory(){
        // Cancel empties the set, which takes the page out of selection mode on the next render.
        LinearLayout top=new LinearLayout(this);top.setGravity(Gravity.CENTER_VERTICAL);TextView count=text("Выбрано: "+selectedCalls.size(),22,PURPLE,true);top.addView(count,new LinearLayout.LayoutParams(0,-2,1));TextView cancel=text("Отмена",14,PURPLE,true);cancel.setPadding(dp(10),dp(14),0,dp(14));top.addView(cancel);cancel.setOnClickListener(v->{selectedCalls.clear();render();});body.addView(top);
        // Select all respects the missed-only filter but not the search query, so entries hidden
        // by search are selected too.
        gap(body,8);TextView all=text("○  Выбрать все",14,MUTED,false);all.setPadding(0,dp(12),0,dp(12));body.addView(all);all.setOnClickListener(v->{try{JSONArray a=new JSONArray(getSharedPreferences("history",0).getString("items","[]"));for(int i=0;i<a.length();i++){JSONObject c=a.getJSONObject(i);if(!missedOnly||c.optString("type").equals("Пропущенный"))selectedCalls.add(c.toString());}}catch(Exception ignored){}render();});
        LinearLayout logs=column();ScrollView scroll=new ScrollView(this);scroll.addView(logs);body.addView(scroll,new LinearLayout.LayoutParams(-1,0,1));fillHistory(logs);
        gap(body,10);LinearLayout actions=new LinearLayout(this);actions.setPadding(dp(12),dp(12),dp(12),dp(12));actions.setBackground(shape(PALE,24));actions.setBaselineAligned(false);
        // A LinkedHashSet drops repeated numbers, so each number is copied once, one per line.
        actions.addView(historyAction("copy","Копировать",PURPLE,0xffdfcdec,()->{LinkedHashSet<String> numbers=new LinkedHashSet<>();for(String item:selectedCalls){try{numbers.add(new JSONObject(item).optString("number"));}catch(Exception ignored){}}getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("Номера",TextUtils.join("\n",numbers)));toast("Номера скопированы");}),new LinearLayout.LayoutParams(0,-2,1));
        // Keeps each stored entry whose JSON text is not selected and writes the rest back.
        // Identical duplicates are removed together, and contacts are left untouched.
        actions.addView(historyAction("delete","Удалить",0xffc03950,0xfff5dfe5,()->new AlertDialog.Builder(this).setTitle("Удалить записи: "+selectedCalls.size()+"?").setMessage("Контакты останутся сохранены.").setNegativeButton("Отмена",null).setPositiveButton("Удалить",(d,w)->{try{SharedPreferences store=getSharedPreferences("history",0);JSONArray old=new JSONArray(store.getString("items","[]")),updated=new JSONArray();for(int i=0;i<old.length();i++)if(!selectedCalls.contains(old.getJSONObject(i).toString()))updated.put(old.get(i));store.edit().putString("items",updated.toString()).apply();selectedCalls.clear();render();}catch(Exception ignored){}}).show()),new LinearLayout.LayoutParams(0,-2,1));
        body.addView(actions);
    }
    /**
     * Works only on an answered call. The call is captured before the camera prompt so the result
     * handler can check that it is still the same call.
     */
    void requestCallVideo(){
        SipService service=SipService.instance;
        if(service==null||service.call==null||!service.answered){toast("Видео доступно после ответа");return;}
        CallDiag.add("explicit in-call video button");
        pendingUpgradeCall=service.call;
        if(checkSelfPermission(Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED)requestPermissions(new String[]{Manifest.permission.CAMERA},1563);
        else finishCallVideo();
    }
    /**
     * Clears the pending upgrade whether or not the upgrade was attempted, then rebuilds.
     */
    void finishCallVideo(){
        SipService service=SipService.instance;
        // Upgrade only the call that asked for video.
        if(service!=null&&service.call!=null&&service.call==pendingUpgradeCall&&!service.upgradeVideo())
            toast("Не удалось включить видео. Попробуйте ещё раз");
        pendingUpgradeCall=null;render();
    }
    /**
     * An answer request is ignored unless there is an incoming call that is not yet answered. The
     * request time and, for answers, the exact Call are saved so a late permission result can be
     * checked.
     */
    void requestVideo(String number,boolean answer){
        SipService service=SipService.instance;
        if(answer&&(service==null||service.call==null||!service.incoming||service.answered))return;
        CallDiag.add("explicit video button answer:"+answer);
        pendingVideoNumber=number;pendingVideoAnswer=answer;pendingAnswerCall=answer?service.call:null;pendingVideoAt=SystemClock.elapsedRealtime();
        if(checkSelfPermission(Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{Manifest.permission.CAMERA},1547);
        else startVideo();
    }
    void startVideo(){
        // The pending request is copied and cleared before any check, so a request is used at most
        // once, whichever branch returns.
        String number=pendingVideoNumber; boolean answer=pendingVideoAnswer; Call exactCall=pendingAnswerCall; long requestedAt=pendingVideoAt;
        pendingVideoNumber="";pendingVideoAnswer=false;pendingAnswerCall=null;pendingVideoAt=0;
        // No request, or a request more than 60000 ms old (for example after a long stay on the
        // permission screen), is dropped silently.
        if(requestedAt==0||SystemClock.elapsedRealtime()-requestedAt>60_000)return;
        SipService service=SipService.instance;
        if(service==null||!SipService.registered){toast("Сначала подключитесь");return;}
        // Video answer only applies to the same call that was ringing when asked, and only while
        // it is still incoming and unanswered. Otherwise it does nothing.
        if(answer){if(service.call!=exactCall||!service.incoming||service.answered)return;service.answerVideo();}
        else if(!service.dial(number,true))toast("Не удалось начать видеозвонок");
        render();
    }

    /**
     * Builds the full-screen video layout: the remote video fills the screen, the local preview
     * sits in a top-right inset, and an overlay shows the name and timer with controls at the
     * bottom. The two TextureViews persist for the whole call and are moved into each new layout.
     */
    void videoScreen(SipService service){
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{PURPLE,0xff180827}));root.setPadding(0,0,0,0);
        FrameLayout screen=new FrameLayout(this);screen.setBackgroundColor(Color.BLACK);root.addView(screen,new LinearLayout.LayoutParams(-1,-1));
        // Surfaces are created and bound only on the first video screen of a call. Later builds
        // reuse them, so the core keeps its window references.
        boolean createdSurfaces=videoRemote==null;
        if(createdSurfaces){videoRemote=new TextureView(this);videoPreview=new TextureView(this);}
        TextureView remote=videoRemote;detach(remote);screen.addView(remote,new FrameLayout.LayoutParams(-1,-1));

        // The 122 dp right padding keeps the caller name clear of the 96 dp preview and its 12 dp
        // margins.
        LinearLayout top=column();top.setPadding(dp(14),dp(10),dp(122),dp(26));
        top.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{0xd9000000,0}));
        TextView name=text(service.callName(),18,Color.WHITE,true);videoCallerName=name;name.setMaxLines(2);name.setEllipsize(TextUtils.TruncateAt.END);name.setGravity(Gravity.LEFT);top.addView(name);callerDetails(name,service);
        timer=text("00:00",14,Color.WHITE,false);timer.setGravity(Gravity.LEFT);top.addView(timer);
        screen.addView(top,new FrameLayout.LayoutParams(-1,-2,Gravity.TOP));

        FrameLayout pip=new FrameLayout(this);pip.setBackground(shape(0xff43245f,18));
        ((GradientDrawable)pip.getBackground()).setStroke(dp(1),0xff9478b0);
        pip.setPadding(dp(2),dp(2),dp(2),dp(2));pip.setClipToOutline(true);pip.setElevation(dp(6));
        FrameLayout.LayoutParams pipLayout=new FrameLayout.LayoutParams(dp(96),dp(132),Gravity.TOP|Gravity.RIGHT);
        pipLayout.setMargins(dp(12),dp(12),dp(12),dp(12));screen.addView(pip,pipLayout);
        TextureView preview=videoPreview;
        // The rounded outline is installed once when the preview is created. Clipping then rounds
        // the video corners inside the framed inset.
        if(createdSurfaces){preview.setOutlineProvider(new ViewOutlineProvider(){public void getOutline(View v,Outline o){o.setRoundRect(0,0,v.getWidth(),v.getHeight(),dp(16));}});}
        preview.setClipToOutline(true);detach(preview);pip.addView(preview,new FrameLayout.LayoutParams(-1,-1));
        // Binding happens after both views are in the new hierarchy, so a surface that becomes
        // available later also reaches the core.
        if(createdSurfaces){bindVideoSurface(remote,false);bindVideoSurface(preview,true);}
        CallDiag.add("video screen built fresh:"+createdSurfaces);

        LinearLayout bottom=column();bottom.setPadding(dp(22),dp(24),dp(22),dp(16));
        bottom.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{0,0x66000000}));
        videoControlsRow=new LinearLayout(this);videoControlsRow.setBaselineAligned(false);videoControls(service);
        bottom.addView(videoControlsRow,new LinearLayout.LayoutParams(-1,-2));gap(bottom,18);
        LinearLayout end=column();end.setGravity(Gravity.CENTER);
        LinearLayout circle=column();circle.setGravity(Gravity.CENTER);circle.setBackground(shape(0xffff3c46,40));circle.addView(icon("end",Color.WHITE,30));
        end.addView(circle,new LinearLayout.LayoutParams(dp(64),dp(64)));gap(end,5);
        TextView endText=text("Завершить",12,Color.WHITE,false);endText.setGravity(Gravity.CENTER);end.addView(endText,new LinearLayout.LayoutParams(-2,-2));
        end.setContentDescription("Завершить видеозвонок");
        end.setOnClickListener(v->service.hangup("end_button_video"));
        LinearLayout.LayoutParams endLayout=new LinearLayout.LayoutParams(-2,-2);endLayout.gravity=Gravity.CENTER_HORIZONTAL;bottom.addView(end,endLayout);
        screen.addView(bottom,new FrameLayout.LayoutParams(-1,-2,Gravity.BOTTOM));
        // The overlays and the preview inset are padded by the system bars and the display cutout.
        // Below API 30 the older system-window insets are used.
        root.setOnApplyWindowInsetsListener((v,insets)->{
            int left=0,topInsets=0,rightInsets=0,bottomInsets=0;
            if(Build.VERSION.SDK_INT>=30){Insets all=insets.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.displayCutout());left=all.left;topInsets=all.top;rightInsets=all.right;bottomInsets=all.bottom;}
            else{left=insets.getSystemWindowInsetLeft();topInsets=insets.getSystemWindowInsetTop();rightInsets=insets.getSystemWindowInsetRight();bottomInsets=insets.getSystemWindowInsetBottom();}
            top.setPadding(dp(14)+left,dp(10)+topInsets,dp(122)+rightInsets,dp(26));
            bottom.setPadding(dp(22)+left,dp(24),dp(22)+rightInsets,dp(16)+bottomInsets);
            FrameLayout.LayoutParams inset=(FrameLayout.LayoutParams)pip.getLayoutParams();inset.topMargin=dp(12)+topInsets;inset.rightMargin=dp(12)+rightInsets;pip.setLayoutParams(inset);
            return insets;
        });
        // Requests a new inset pass because the listener was installed after setContentView.
        root.requestApplyInsets();
        // videoRoot marks the video screen as built. render then only refreshes controls until the
        // call leaves video or ends.
        videoRoot=root;
    }

    /**
     * Rebuilds the four control buttons inside the existing row, so state changes do not touch the
     * video surfaces. It does nothing before the row exists or after the call is gone.
     */
    void videoControls(SipService service){
        LinearLayout row=videoControlsRow;if(row==null||service.call==null)return;row.removeAllViews();
        // The camera toggle flips the call's camera and re-renders, which goes through the refresh
        // path and not a rebuild.
        row.addView(callControl(service.call.isCameraEnabled()?"video":"video_off",service.call.isCameraEnabled()?"Камера\nВкл.":"Камера\nВыкл.",!service.call.isCameraEnabled(),()->{service.call.setCameraEnabled(!service.call.isCameraEnabled());render();}),new LinearLayout.LayoutParams(0,-2,1));
        row.addView(callControl("flip","Сменить\nкамеру",()->{service.switchCamera();root.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);}),new LinearLayout.LayoutParams(0,-2,1));
        row.addView(callControl(service.core.isMicEnabled()?"mic":"mic_off",service.core.isMicEnabled()?"Микрофон\nВкл.":"Микрофон\nВыкл.",!service.core.isMicEnabled(),()->service.mute()),new LinearLayout.LayoutParams(0,-2,1));
        // The speaker shows as on only when the call's current output device is of Speaker type.
        row.addView(callControl("speaker",service.call.getOutputAudioDevice()!=null&&service.call.getOutputAudioDevice().getType()==AudioDevice.Type.Speaker?"Динамик\nВкл.":"Динамик\nВыкл.",service.call.getOutputAudioDevice()!=null&&service.call.getOutputAudioDevice().getType()==AudioDevice.Type.Speaker,()->service.speaker()),new LinearLayout.LayoutParams(0,-2,1));
    }

    void contactDialog(){contactDialog("");}
    /**
     * Contacts are stored as number to name. An empty name stores the number itself. A number that
     * fails the 1 to 40 character pattern only shows a toast and nothing is saved.
     */
    void contactDialog(String number){LinearLayout form=column();form.setPadding(dp(20),dp(10),dp(20),dp(10));EditText name=field("Имя",false),num=field("Номер",false);num.setInputType(InputType.TYPE_CLASS_PHONE);num.setText(number);name.setText(contactName(number).equals(number)?"":contactName(number));form.addView(name);form.addView(num);new AlertDialog.Builder(this).setTitle("Новый контакт").setView(form).setPositiveButton("Сохранить",(d,w)->{String value=num.getText().toString().trim();if(!value.matches("[+0-9*#]{1,40}")){toast("Проверьте номер");return;}String label=name.getText().toString().trim();getSharedPreferences("contacts",0).edit().putString(value,label.isEmpty()?value:label).apply();render();}).setNegativeButton("Отмена",null).show();}
    /**
     * Builds a standard single-line input. Plain fields use the visible-password input variation,
     * and password fields the masked one.
     */
    EditText field(String hint,boolean password){EditText f=new EditText(this);f.setHint(hint);f.setTextSize(16);f.setSingleLine();f.setPadding(dp(14),dp(14),dp(14),dp(14));f.setBackground(shape(PALE,14));f.setInputType(password?InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD:InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,dp(55));lp.bottomMargin=dp(12);f.setLayoutParams(lp);return f;}
    /**
     * Offers silent and default choices and preselects the current tone. The result returns under
     * request code 1519.
     */
    void chooseRingtone(){Intent intent=new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,RingtoneManager.TYPE_RINGTONE);intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT,true);intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT,true);intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,CallRinger.selected(this));try{startActivityForResult(intent,1519);}catch(Exception e){toast("Выбор мелодии недоступен на этом телефоне");}}
    /**
     * A null picked URI, which is the silent choice, is stored as an empty string. The profile is
     * then re-rendered to show the new name.
     */
    @Override protected void onActivityResult(int code,int result,Intent data){super.onActivityResult(code,result,data);if(code==1519&&result==RESULT_OK&&data!=null){Uri uri=data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);getSharedPreferences("ringtone",0).edit().putString("uri",uri==null?"":uri.toString()).apply();profileRefresh();}}
    void profileRefresh(){page="Профиль";render();}
    /**
     * A null selection reads as silent. A tone the system cannot resolve, or any exception, reads
     * as the default.
     */
    String ringtoneName(){Uri uri=CallRinger.selected(this);if(uri==null)return "Без звука";try{Ringtone sound=RingtoneManager.getRingtone(this,uri);return sound==null?"По умолчанию":sound.getTitle(this);}catch(Exception ignored){return "По умолчанию";}}


    /**
     * Shows the cached name for the current user at once, then fetches the server profile on a
     * background thread.
     */
    void profileName(LinearLayout parent){String expectedUser=ChatApi.user(this);SharedPreferences names=getSharedPreferences("profile_names",0);TextView name=text(names.getString(expectedUser,"Имя не указано"),24,INK,true);parent.addView(name);gap(parent,8);wide(parent,button("Изменить имя",PURPLE,()->editProfileName(expectedUser,name)));gap(parent,12);
        // The fetched name is stored and shown only if both the response and the current login
        // still match the user this view was built for. A switch of account mid-request therefore
        // cannot write one user's name under another.
        new Thread(()->{try{JSONObject profile=ChatApi.request(this,"profile",null);String value=profile.optString("name","");if(!expectedUser.equals(profile.optString("user"))||!expectedUser.equals(ChatApi.user(this)))return;names.edit().putString(expectedUser,value).apply();runOnUiThread(()->{if(!isFinishing()&&expectedUser.equals(ChatApi.user(this)))name.setText(value.isEmpty()?"Имя не указано":value);});}catch(Exception ignored){}}).start();}

    /**
     * The positive button's listener is replaced after show, so an empty name or a failed save
     * keeps the dialog open with an error. The button is disabled during the request and enabled
     * again on failure. The account is checked before and after the request, and success updates
     * the cache, the label and the dialog.
     */
    void editProfileName(String expectedUser,TextView target){EditText field=field("Имя и фамилия",false);field.setSingleLine(true);field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});field.setText(getSharedPreferences("profile_names",0).getString(expectedUser,""));field.setSelection(field.length());LinearLayout wrap=column();wrap.setPadding(dp(20),dp(8),dp(20),dp(8));wrap.addView(field);AlertDialog dialog=new AlertDialog.Builder(this).setTitle("Изменить имя").setView(wrap).setPositiveButton("Сохранить",null).setNegativeButton("Отмена",null).create();dialog.setOnShowListener(a->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{String value=field.getText().toString().trim();if(value.isEmpty()){field.setError("Укажите имя");return;}dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);new Thread(()->{try{if(!expectedUser.equals(ChatApi.user(this)))throw new Exception("Аккаунт изменился");JSONObject response=ChatApi.request(this,"profile",new JSONObject().put("name",value));if(!expectedUser.equals(response.optString("user"))||!expectedUser.equals(ChatApi.user(this)))throw new Exception("Аккаунт изменился");String saved=response.getString("name");getSharedPreferences("profile_names",0).edit().putString(expectedUser,saved).apply();runOnUiThread(()->{if(!isFinishing()){target.setText(saved);dialog.dismiss();toast("Имя сохранено");}});}catch(Exception e){runOnUiThread(()->{if(!isFinishing()&&dialog.isShowing()){dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);field.setError("Не удалось сохранить имя. "+e.getMessage());}});}}).start();}));dialog.show();}
    /**
     * The profile page scrolls as one column. The SMS login button is shown only when the account
     * is not already an SMS login. It refuses during a call, commits manual_disconnect
     * synchronously, then stops the service and opens the forced SMS login.
     */
    void profile(){LinearLayout profileBody=column();scroll(body,profileBody);AdminUi.profile(this,profileBody);gap(profileBody,12);wide(profileBody,button("Работа SIP в фоне",PURPLE,()->BackgroundSip.settings(this)));gap(profileBody,12);if(!getSharedPreferences("account",0).getBoolean("sms_login",false)){wide(profileBody,button("Войти по SMS",PURPLE,()->{SipService active=SipService.instance;if(active!=null&&active.call!=null){toast("Сначала завершите звонок");return;}getSharedPreferences("account",0).edit().putBoolean("manual_disconnect",true).commit();stopService(new Intent(this,SipService.class));startActivity(new Intent(this,PhoneLoginActivity.class).putExtra("force_sms",true));}));gap(profileBody,12);}
        wide(profileBody,button("Проверить обновление",PURPLE,()->updater.check(true)));gap(profileBody,12);
        wide(profileBody,button("Звук и вибрация сообщений",PURPLE,()->ChatAlerts.settings(this)));gap(profileBody,12);wide(profileBody,button("Быстрый набор 2–9",PURPLE,()->DialerUi.settings(this)));gap(profileBody,14);
        // A test CallRinger plays until the dialog is stopped or dismissed. Both paths call stop.
        profileBody.addView(text("Профиль",27,INK,true));gap(profileBody,12);wide(profileBody,button("Полноэкранный входящий звонок",PURPLE,()->openCallScreenSettings()));gap(profileBody,12);wide(profileBody,button("Мелодия звонка: "+ringtoneName(),PURPLE,()->chooseRingtone()));profileBody.addView(text("Звук входящего звонка зависит от громкости звонка и режима телефона.",13,MUTED,false));wide(profileBody,button("Проверить мелодию",PURPLE,()->{CallRinger test=new CallRinger();test.start(this);new AlertDialog.Builder(this).setTitle("Проверка мелодии").setMessage("Если звука нет, проверьте громкость звонка, беззвучный режим и «Не беспокоить».").setPositiveButton("Остановить",(d,w)->test.stop()).setOnDismissListener(d->test.stop()).show();}));gap(profileBody,12);
        // An SMS login account gets status, connect and logout and returns early, so the manual
        // server form never appears for it.
        SharedPreferences p=getSharedPreferences("account",0);if(!p.getString("user","").isEmpty())profileName(profileBody);if(p.getBoolean("sms_login",false)){profileBody.addView(text(p.getString("user",""),24,INK,true));gap(profileBody,8);profileBody.addView(text(SipService.registered?"● Подключён":"○ "+SipService.status,14,SipService.registered?GREEN:MUTED,false));gap(profileBody,16);
            wide(profileBody,button("Подключиться",PURPLE,()->{p.edit().putBoolean("manual_disconnect",false).apply();connectWithPermission();}));gap(profileBody,12);
            // Logout refuses during a call. It then clears the account store synchronously, stops
            // the service, clears phone_login and replaces this screen with the login activity.
            wide(profileBody,button("Выйти из аккаунта",MUTED,()->{SipService s=SipService.instance;if(s!=null&&s.call!=null){toast("Сначала завершите звонок");return;}new AlertDialog.Builder(this).setTitle("Выйти из аккаунта?").setMessage("Для следующего входа понадобится SMS-код.").setPositiveButton("Выйти",(d,w)->{p.edit().clear().commit();stopService(new Intent(this,SipService.class));getSharedPreferences("phone_login",0).edit().clear().apply();startActivity(new Intent(this,PhoneLoginActivity.class));finish();}).setNegativeButton("Отмена",null).show();}));return;}
        // An account with a saved user but no SMS login gets connect and disconnect. Disconnect
        // sets manual_disconnect so autoConnectSaved stays off.
        if(!p.getString("user","").isEmpty()){
            profileBody.addView(text(p.getString("user",""),24,INK,true));gap(profileBody,8);profileBody.addView(text(SipService.registered?"● Подключён":"○ "+SipService.status,14,SipService.registered?GREEN:MUTED,false));gap(profileBody,16);wide(profileBody,button("Подключиться",PURPLE,()->{
                p.edit().putBoolean("manual_disconnect",false).apply();connectWithPermission();
            }));gap(profileBody,12);wide(profileBody,button("Отключиться",MUTED,()->{p.edit().putBoolean("manual_disconnect",true).apply();stopService(new Intent(this,SipService.class));render();}));
            return;
        }

        EditText server=field("SIP-сервер",false),user=field("Внутренний номер",false),pass=field("SIP-пароль",true),port=field("Порт",false);
        // Prefills from saved settings, with defaults for host and port.
        server.setText(p.getString("host","sip.orbita.example"));user.setText(p.getString("user",""));port.setInputType(InputType.TYPE_CLASS_NUMBER);port.setText(String.valueOf(p.getInt("port",5061)));
        // The stored password is read from Vault. If reading fails the field stays empty.
        try{pass.setText(Vault.read(this));}catch(Exception ignored){}
        profileBody.addView(server);profileBody.addView(user);profileBody.addView(pass);profileBody.addView(port);
        // The transport spinner preselects the stored value among TLS, TCP and UDP.
        Spinner transport=new Spinner(this);transport.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,new String[]{"TLS","TCP","UDP"}));transport.setSelection(Arrays.asList("TLS","TCP","UDP").indexOf(p.getString("transport","TLS")));profileBody.addView(transport);
        gap(profileBody,16);
        // The port must parse within 1 to 65535. The host allows letters, digits, dots and
        // hyphens, the user also allows underscores, and the password must be non-empty.
        wide(profileBody,button("Сохранить и подключиться",PURPLE,()->{String h=server.getText().toString().trim(),u=user.getText().toString().trim();int portNumber;try{portNumber=Integer.parseInt(port.getText().toString());if(portNumber<1||portNumber>65535)throw new Exception();}catch(Exception e){toast("Порт должен быть от 1 до 65535");return;}if(!h.matches("[A-Za-z0-9.-]+")||!u.matches("[A-Za-z0-9_.-]+")||pass.length()==0){toast("Введите сервер, номер и пароль");return;}
            // The password goes to Vault first. The other settings are saved only if that
            // succeeds, which also clears manual_disconnect before connecting.
            try{Vault.save(this,pass.getText().toString());p.edit().putString("host",h).putString("user",u).putString("transport",transport.getSelectedItem().toString()).putInt("port",portNumber).putBoolean("manual_disconnect",false).apply();connectWithPermission();}catch(Exception e){toast("Не удалось безопасно сохранить пароль");}}));
        gap(profileBody,12);wide(profileBody,button("Отключиться",MUTED,()->{p.edit().putBoolean("manual_disconnect",true).apply();stopService(new Intent(this,SipService.class));render();}));
        gap(profileBody,20);profileBody.addView(text("Кодеки: Opus (авто) → G.722 → G.711\nПароль защищён Android Keystore.\nДля входящих звонков оставьте SIP подключённым и разрешите уведомления. После принудительного закрытия приложения подключитесь заново.",13,MUTED,false));
        gap(profileBody,14);profileBody.addView(text("ORBITA SIP 0.4.32 · тестовая версия\nSIP-движок: Liblinphone 5.5.39 (GPLv3). Исходный код и лицензии доступны рядом с APK в Center.",12,MUTED,false));
    }

    /**
     * Asks for the microphone, and on API 33 and later for notifications, in one request with code
     * 9. SIP starts right away only when neither is missing.
     */
    void connectWithPermission(){
        ArrayList<String> missing=new ArrayList<>();
        if(checkSelfPermission(Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED)
            missing.add(Manifest.permission.RECORD_AUDIO);
        if(Build.VERSION.SDK_INT>=33&&checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED)
            missing.add(Manifest.permission.POST_NOTIFICATIONS);
        if(!missing.isEmpty())requestPermissions(missing.toArray(new String[0]),9);
        else startSip();
    }
    /**
     * Auto-connects only when no service is running, the user has not disconnected manually, a
     * user and host are saved, the microphone is granted and Vault holds a non-empty password. A
     * Vault read failure tells the user to save again.
     */
    void autoConnectSaved(){SharedPreferences p=getSharedPreferences("account",0);if(SipService.instance!=null||p.getBoolean("manual_disconnect",false)||p.getString("user","").isEmpty()||p.getString("host","").isEmpty()||checkSelfPermission(Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED)return;
        try{if(Vault.read(this).isEmpty())return;startForegroundService(new Intent(this,SipService.class));}catch(Exception e){toast("Нажмите «Сохранить и подключиться» в профиле");}}
    /**
     * Starts the foreground service, or asks an existing one to connect, then shows the keypad.
     */
    void startSip(){if(SipService.instance==null)startForegroundService(new Intent(this,SipService.class));else SipService.instance.connect();page="Клавиши";render();}
    /**
     * Each branch checks the permission again instead of reading results. Code 1563 is the in-call
     * upgrade, 1547 a new or answered video call and 9 the SIP connect. On a camera refusal the
     * pending request is cleared so it cannot fire later.
     */
    @Override public void onRequestPermissionsResult(int code,String[] names,int[] results){super.onRequestPermissionsResult(code,names,results);
        if(code==1563){if(checkSelfPermission(Manifest.permission.CAMERA)==PackageManager.PERMISSION_GRANTED)finishCallVideo();else{pendingUpgradeCall=null;toast("Для видеозвонка разрешите камеру");}return;}
        if(code==1547){if(checkSelfPermission(Manifest.permission.CAMERA)==PackageManager.PERMISSION_GRANTED)startVideo();else{pendingVideoNumber="";pendingVideoAnswer=false;pendingAnswerCall=null;pendingVideoAt=0;toast("Для видеозвонка разрешите камеру");}return;}
        if(code==9){if(checkSelfPermission(Manifest.permission.RECORD_AUDIO)==PackageManager.PERMISSION_GRANTED)startSip();else toast("Для звонков нужен доступ к микрофону");}
    }

    LinearLayout callControl(String iconName,String title,Runnable action){
        return callControl(iconName,title,false,action);
    }

    /**
     * A round button with a caption. active swaps to a light circle with a purple icon and sets
     * the view's selected state. Both the circle and the caption run the action.
     */
    LinearLayout callControl(String iconName,String title,boolean active,Runnable action){
        LinearLayout item=column();item.setGravity(Gravity.CENTER);
        LinearLayout circle=column();circle.setGravity(Gravity.CENTER);circle.setBackground(shape(active?0xffeadcf5:0xff43245f,40));circle.addView(icon(iconName,active?PURPLE:Color.WHITE,27));
        item.setSelected(active);item.setContentDescription(title);
        item.addView(circle,new LinearLayout.LayoutParams(dp(60),dp(60)));gap(item,7);
        TextView label=text(title,12,Color.WHITE,false);label.setGravity(Gravity.CENTER);item.addView(label,new LinearLayout.LayoutParams(-2,-2));
        circle.setContentDescription(title);
        circle.setOnClickListener(v->action.run());label.setOnClickListener(v->action.run());return item;
    }

    /**
     * A full-screen DTMF pad for an answered call. Taps are ignored once the call is gone. Each
     * tone is sent and echoed, keeping the last 40 characters, which are ellipsized from the
     * start.
     */
    void dtmfScreen(SipService service){
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{PURPLE,0xff180827}));
        TextView name=text(service.callName(),22,Color.WHITE,true);name.setMaxLines(2);name.setGravity(Gravity.CENTER);root.addView(name);callerDetails(name,service);
        timer=text("00:00",16,Color.WHITE,false);timer.setGravity(Gravity.CENTER);root.addView(timer);
        ScrollView scroll=new ScrollView(this);LinearLayout inner=column();scroll.addView(inner);root.addView(scroll,new LinearLayout.LayoutParams(-1,0,1));
        TextView entered=text(dtmfDigits,26,Color.WHITE,false);entered.setGravity(Gravity.CENTER);entered.setSingleLine();entered.setEllipsize(TextUtils.TruncateAt.START);inner.addView(entered,new LinearLayout.LayoutParams(-1,dp(48)));
        String[] keys={"1","2","3","4","5","6","7","8","9","*","0","#"};
        for(int r=0;r<4;r++){LinearLayout row=new LinearLayout(this);inner.addView(row,new LinearLayout.LayoutParams(-1,dp(60)));
            for(int c=0;c<3;c++){String key=keys[r*3+c];TextView k=text(key,27,Color.WHITE,false);k.setGravity(Gravity.CENTER);k.setBackground(shape(0xff43245f,17));k.setContentDescription(key);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,-1,1);lp.setMargins(dp(4),dp(4),dp(4),dp(4));row.addView(k,lp);k.setOnClickListener(v->{if(service.call==null)return;keyFeedback(v,key);service.dtmf(key.charAt(0));dtmfDigits+=key;if(dtmfDigits.length()>40)dtmfDigits=dtmfDigits.substring(dtmfDigits.length()-40);entered.setText(dtmfDigits);});}}
        gap(inner,12);wide(inner,button("Вернуться к звонку",0xff43245f,()->{keypadOpen=false;render();}));gap(root,8);
        wide(root,button("Завершить",0xffff3c46,()->service.hangup("end_button_dtmf")));
    }


    /**
     * Captures the current Call, so a tap, or the dialog's card button, does nothing once the
     * service has moved to another call. With no address it opens the billing card directly.
     */
    void callerDetails(View target,SipService service){
        Call captured=service.call;
        target.setTooltipText("Адрес и карточка клиента");
        if(target instanceof TextView)target.setContentDescription(((TextView)target).getText()+". Нажмите: адрес и карточка клиента");
        target.setOnClickListener(v->{
            if(captured==null||service.call!=captured)return;
            String address=service.callAddress();
            if(address.isEmpty()){BusinessUi.billing(this);return;}
            new AlertDialog.Builder(this).setTitle("Адрес клиента").setMessage(address)
                .setPositiveButton("Карточка клиента",(d,w)->{if(service.call==captured)BusinessUi.billing(this);})
                .setNegativeButton("Закрыть",null).show();
        });
    }

    /**
     * Picks video, DTMF or the standard voice layout. Any call that is not yet answered resets the
     * keypad state, so each call starts without it.
     */
    void callScreen(SipService service){
        if(service.answered && service.call.getCurrentParams().isVideoEnabled()){videoScreen(service);return;}
        if(!service.answered){keypadOpen=false;dtmfDigits="";}
        if(keypadOpen){dtmfScreen(service);return;}
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{PURPLE,0xff180827}));
        TextView brand=text("ORBITA SIP",23,Color.WHITE,true);brand.setGravity(Gravity.CENTER);root.addView(brand);
        gap(root,8);TextView state=text((service.answered?"● ":"")+SipService.callStatus,13,0xffefe5f8,false);state.setGravity(Gravity.CENTER);root.addView(state);
        LinearLayout main=column();main.setGravity(Gravity.CENTER);ScrollView mainScroll=new ScrollView(this);mainScroll.setFillViewport(true);mainScroll.addView(main);root.addView(mainScroll,new LinearLayout.LayoutParams(-1,0,1));
        // raw is the peer address, or a fixed label when there is none. A separate line shows it
        // only when it differs from the resolved name.
        String raw=service.peer==null?"Звонок":service.peer,contactName=service.callName();
        TextView avatar=text(initials(contactName),42,Color.WHITE,true);avatar.setGravity(Gravity.CENTER);avatar.setBackground(shape(0xff5b3d75,80));main.addView(avatar,new LinearLayout.LayoutParams(dp(88),dp(88)));
        gap(main,14);TextView display=text(contactName,25,Color.WHITE,true);display.setMaxLines(2);display.setEllipsize(TextUtils.TruncateAt.END);display.setGravity(Gravity.CENTER);main.addView(display);
        // The timer appears only after connectedAt is set for an answered call, and tick keeps it
        // updating.
        gap(main,5);if(!contactName.equals(raw)){TextView rawText=text(raw,19,0xffeadcf5,false);rawText.setGravity(Gravity.CENTER);main.addView(rawText,new LinearLayout.LayoutParams(-1,-2));}callerDetails(display,service);callerDetails(avatar,service);if(service.answered && service.connectedAt>0){gap(main,12);long seconds=Math.max(0,(System.currentTimeMillis()-service.connectedAt)/1000);timer=text(String.format(Locale.ROOT,"%02d:%02d",seconds/60,seconds%60),21,Color.WHITE,true);timer.setGravity(Gravity.CENTER);main.addView(timer,new LinearLayout.LayoutParams(-1,-2));}
        gap(main,24);if(service.incoming&&!service.answered){
            // An incoming call offers video answer only when the remote params have video enabled.
            // Voice answer is always offered.
            if(service.call.getRemoteParams()!=null&&service.call.getRemoteParams().isVideoEnabled()){wide(main,button("Ответить с видео",GREEN,()->requestVideo(service.peer,true)));gap(main,8);}
            wide(main,button("Ответить голосом",GREEN,()->service.answer()));
        }else{
            LinearLayout controls=new LinearLayout(this);
            controls.addView(callControl(service.core.isMicEnabled()?"mic":"mic_off",service.core.isMicEnabled()?"Микрофон\nВкл.":"Микрофон\nВыкл.",!service.core.isMicEnabled(),()->service.mute()),new LinearLayout.LayoutParams(0,-2,1));
            // Toggling the keypad re-renders. With keypadOpen set, callScreen goes to dtmfScreen
            // before reaching the embedded keypad below.
            controls.addView(callControl("keys","Клавиши",keypadOpen,()->{keypadOpen=!keypadOpen;render();}),new LinearLayout.LayoutParams(0,-2,1));
            controls.addView(callControl("speaker",service.call.getOutputAudioDevice()!=null&&service.call.getOutputAudioDevice().getType()==AudioDevice.Type.Speaker?"Динамик\nВкл.":"Динамик\nВыкл.",service.call.getOutputAudioDevice()!=null&&service.call.getOutputAudioDevice().getType()==AudioDevice.Type.Speaker,()->service.speaker()),new LinearLayout.LayoutParams(0,-2,1));
            main.addView(controls);
            if(keypadOpen)keypad(main,true);gap(main,20);
            // When the service reports a pending video upgrade, the button becomes an accept
            // button and shows as active. Both paths go through requestCallVideo.
            main.addView(callControl("video",service.videoUpgradePending?"Принять видео":"Видео",service.videoUpgradePending,()->requestCallVideo()));
        }
        BusinessUi.callButtons(this,main,service);
        LinearLayout end=column();end.setGravity(Gravity.CENTER);LinearLayout circle=column();circle.setGravity(Gravity.CENTER);circle.setBackground(shape(0xffff3c46,45));circle.addView(icon("end",Color.WHITE,34));end.addView(circle,new LinearLayout.LayoutParams(dp(72),dp(72)));
        gap(end,8);TextView endLabel=text("Завершить",15,Color.WHITE,true);endLabel.setGravity(Gravity.CENTER);end.addView(endLabel,new LinearLayout.LayoutParams(-2,-2));
        // Hangup passes a reason string that differs per screen: voice, DTMF or video.
        end.setOnClickListener(v->service.hangup("end_button_voice"));LinearLayout.LayoutParams endLp=new LinearLayout.LayoutParams(-2,-2);endLp.gravity=Gravity.CENTER_HORIZONTAL;root.addView(end,endLp);gap(root,30);
    }
}
