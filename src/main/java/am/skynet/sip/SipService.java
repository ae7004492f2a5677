/*
 * Runs a background Android service that owns one linphone Core. On creation it builds and tunes
 * the core, registers one SIP account from saved preferences, and drives the core by iterating it
 * every 20 ms on the main thread. The listener's state changes track at most one call in the call
 * field. The static instance, registered, status and callStatus fields are the shared state the UI
 * reads after each STATE broadcast sent by update(). Call-control methods act on the call field,
 * and finishCall resets every per-call field, reconnecting afterwards if asked.
 */
package am.skynet.sip;

import android.Manifest;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;
import org.linphone.core.Account;
import org.linphone.core.AccountParams;
import org.linphone.core.Address;
import org.linphone.core.AuthInfo;
import org.linphone.core.Call;
import org.linphone.core.CallParams;
import org.linphone.core.CodecPriorityPolicy;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.Factory;
import org.linphone.core.MediaEncryption;
import org.linphone.core.PayloadType;
import org.linphone.core.Reason;
import org.linphone.core.RegistrationState;
import org.linphone.core.StreamType;
import org.linphone.core.TransportType;
import org.linphone.core.VideoActivationPolicy;
import org.linphone.core.VideoDefinition;

public class SipService extends Service {
    /**
     * Set in onCreate and cleared in onDestroy, so it is non-null only while the service is alive.
     */
    public static SipService instance;
    /**
     * status mirrors registration and is repeated in the ongoing notification; callStatus
     * describes the tracked call.
     */
    public static boolean registered; public static String status="Не подключён", callStatus="";
    /**
     * billingCall marks which call the caller-lookup fields belong to, and videoConsentedCall is
     * the call on which the local user agreed to send video.
     */
    Core core; Call call, billingCall, videoConsentedCall; ChatSync chatSync;
    /**
     * When true, finishCall posts connect() once the tracked call ends, because connect() returns
     * early while a call exists.
     */
    boolean reconnectAfterCall=false;
    final RegistrationRecovery registrationRecovery = new RegistrationRecovery(this);
    final TelecomCalls telecom = new TelecomCalls(this);
    final CallRinger ringer = new CallRinger();
    /**
     * Per-call facts read by saveHistory: connectedAt stays 0 until the first Connected or
     * StreamsRunning state, which also sets answered.
     */
    long connectedAt=0; String peer=""; boolean incoming=false, answered=false;
    final MediaRecovery mediaRecovery = new MediaRecovery();
    final TeamCalls team = new TeamCalls(this);
    /**
     * Reposts itself every 20 ms for the service's lifetime. core.iterate() makes linphone process
     * network events and fire the listener callbacks. Media recovery is skipped while a team call
     * is active, and onDestroy removes all callbacks to stop the loop.
     */
    final Handler handler = new Handler(Looper.getMainLooper()); final Runnable loop = new Runnable(){public void run(){if(core!=null){core.iterate();if(!team.active())mediaRecovery.tick(core,call);}handler.postDelayed(this,20);}};
    /**
     * From API 34 a foreground service must state a type, so the idle type is special-use; below
     * that no type bits are given.
     */
    int idleType(){return Build.VERSION.SDK_INT>=34?ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE:0;}
    /**
     * Adds the microphone and camera types on API 30 and later, so foreground(true,false) on API
     * 34 gives special-use plus microphone. Id 111 is reused, so each call replaces the status
     * notification instead of adding a second one.
     */
    void foreground(boolean microphone,boolean camera){int t=idleType();if(microphone&&Build.VERSION.SDK_INT>=30)t|=ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;if(camera&&Build.VERSION.SDK_INT>=30)t|=ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
        if(Build.VERSION.SDK_INT>=29)startForeground(111,note(status),t);else startForeground(111,note(status));}
    /**
     * The broadcast is limited to this package; receivers re-read the static fields and the
     * service getters.
     */
    void update(){sendBroadcast(new Intent("am.skynet.sip.STATE").setPackage(getPackageName()));}
    /**
     * Uses channel sip_status_v2, which onCreate creates before the first startForeground; tapping
     * the notification opens MainActivity.
     */
    Notification note(String s){PendingIntent p=PendingIntent.getActivity(this,0,new Intent(this,MainActivity.class),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);return new Notification.Builder(this,"sip_status_v2").setSmallIcon(R.drawable.ic_sip).setContentTitle("SKYNET SIP").setContentText(s).setContentIntent(p).setOngoing(true).setCategory(Notification.CATEGORY_CALL).build();}
    /**
     * Channels are created before foreground(), since note() needs sip_status_v2. The incoming
     * channel is silent and does not vibrate, and core.setRing(null) turns off linphone's ring,
     * because CallRinger plays the ring instead. If background SIP is off, the service stops right
     * after entering the foreground. Video is never started or accepted automatically. Video
     * payloads are kept only for AV1, H265, H264 and VP8, added in that order, so any other codec
     * is dropped and list order sets priority.
     */
    @Override public void onCreate(){super.onCreate();instance=this;NotificationManager m=getSystemService(NotificationManager.class);NotificationChannel c=new NotificationChannel("sip_status_v2","SIP-подключение",NotificationManager.IMPORTANCE_LOW);c.setShowBadge(false);m.createNotificationChannel(c);NotificationChannel incomingChannel=new NotificationChannel("incoming_v4","Входящие звонки",NotificationManager.IMPORTANCE_HIGH);incomingChannel.setShowBadge(false);incomingChannel.setSound(null,null);incomingChannel.enableVibration(false);m.createNotificationChannel(incomingChannel);foreground(false,false);if(!BackgroundSip.enabled(this)){stopSelf();return;}try{Factory f=Factory.instance();f.setDebugMode(false,"SKYNET-SIP");core=f.createCore(getFilesDir()+"/linphonerc",null,this);try{if(!NativeOpus.install())Log.e("SKYNET-AUDIO","Native Opus patch incompatible; SDK encoder retained");}catch(LinkageError patchFailure){Log.e("SKYNET-AUDIO","Native Opus patch unavailable; SDK encoder retained",patchFailure);}core.setKeepAliveEnabled(true);core.setMaxCalls(2);core.setRing(null);core.setVideoCaptureEnabled(false);core.setVideoDisplayEnabled(true);VideoActivationPolicy v=core.getVideoActivationPolicy();v.setAutomaticallyInitiate(false);v.setAutomaticallyAccept(false);core.setVideoActivationPolicy(v);java.util.ArrayList<PayloadType> vp=new java.util.ArrayList<>();for(String mime:new String[]{"AV1","H265","H264","VP8"}){for(PayloadType p:core.getVideoPayloadTypes()){if(p.getMimeType().equalsIgnoreCase(mime)){p.enable(true);if(mime.equals("AV1"))p.setRecvFmtp("profile=0;level-idx=5;tier=0");vp.add(p);}}}core.setVideoPayloadTypes(vp.toArray(new PayloadType[0]));core.setVideoCodecPriorityPolicy(CodecPriorityPolicy.Basic);
 // Audio payloads are limited to opus, G722, PCMA and PCMU in that order. Packet time is 20 ms
 // both ways and bandwidth limits are 0. Opus gets a 510 kbit/s normal bitrate and in-band FEC in
 // its receive fmtp.
 core.setEchoCancellationEnabled(true); core.setUseRfc2833ForDtmf(true); core.setAdaptiveRateControlEnabled(true); core.setAdaptiveRateAlgorithm("basic"); core.setAudioAdaptiveJittcompEnabled(true); core.setUploadPtime(20); core.setDownloadPtime(20); core.setUploadBandwidth(0); core.setDownloadBandwidth(0); java.util.ArrayList<PayloadType> p=new java.util.ArrayList<>();for(String mime:new String[]{"opus","G722","PCMA","PCMU"})for(PayloadType x:core.getAudioPayloadTypes()) if(x.getMimeType().equalsIgnoreCase(mime)) {x.enable(true);if(mime.equals("opus")){x.setNormalBitrate(510);x.setRecvFmtp("minptime=10;useinbandfec=1;maxaveragebitrate=510000;maxplaybackrate=48000;stereo=0;sprop-stereo=0");}p.add(x);} core.setAudioPayloadTypes(p.toArray(new PayloadType[0]));
 // The two timestamps throttle stats logging to one line per stream type every 10 s.
 core.addListener(new CoreListenerStub(){long lastAudioLog=0;long lastVideoLog=0;
    // Every registration change refreshes status, the text of notification 111 and the UI. Failed
    // gets its own message, and any state other than Ok, Progress or Failed shows as not
    // connected.
    @Override public void onAccountRegistrationStateChanged(Core c,Account a,RegistrationState s,String m){registrationRecovery.state(a,s);registered=s==RegistrationState.Ok;status=registered?"Подключён":s==RegistrationState.Progress?"Подключение…":s==RegistrationState.Failed?"Ошибка подключения. Проверьте сервер и данные":"Не подключён";getSystemService(NotificationManager.class).notify(111,note(status));update();}
    // Transfer progress is handed entirely to the team helper.
    @Override public void onTransferStateChanged(Core c,Call transfer,Call.State s){team.transferState(transfer,s);}
    // When team.state claims the call, the handler returns before any tracking below and before
    // telecom.state and update run.
    @Override public void onCallStateChanged(Core c,Call x,org.linphone.core.Call.State s,String m){if(team.state(x,s))return;
      // A second incoming call while another is tracked is declined as busy, so this code handles
      // at most one call. Otherwise the call becomes tracked and the caller lookup starts. If the
      // telecom helper does not take the call, the service's own notification and ringer are used.
      if(s==org.linphone.core.Call.State.IncomingReceived){if(call!=null&&call!=x){x.decline(Reason.Busy);return;}call=x;peer=x.getRemoteAddress().getUsername();rememberPeer(x);CallDiag.begin(SipService.this,peer,true,x.getRemoteParams()!=null&&x.getRemoteParams().isVideoEnabled());incoming=true;answered=false;connectedAt=0;callStatus="Входящий звонок";if(!telecom.incoming(x)){presentIncoming();}}
      else if(s==org.linphone.core.Call.State.OutgoingInit||s==org.linphone.core.Call.State.OutgoingProgress||s==org.linphone.core.Call.State.OutgoingRinging){call=x;peer=x.getRemoteAddress().getUsername();rememberPeer(x);incoming=false;callStatus=s==org.linphone.core.Call.State.OutgoingRinging?"Вызов…":"Соединение…";}
      else if((s==org.linphone.core.Call.State.Connected||s==org.linphone.core.Call.State.StreamsRunning)&&call==x){ringer.stop();answered=true;if(x.getCurrentParams()!=null&&x.getCurrentParams().isVideoEnabled())CallDiag.markVideo();if(connectedAt==0)connectedAt=System.currentTimeMillis();callStatus="Разговор";getSystemService(NotificationManager.class).cancel(112);}
          else if(s==org.linphone.core.Call.State.UpdatedByRemote&&x==call&&x.getRemoteParams()!=null&&x.getRemoteParams().isVideoEnabled()&&!x.getCurrentParams().isVideoEnabled()){CallParams params=core.createCallParams(x);params.setVideoEnabled(videoConsentedCall==x);int r=x.acceptUpdate(params);videoUpgradePending=r==0&&videoConsentedCall!=x;callStatus=videoUpgradePending?"Предлагает включить видео":"Разговор";CallDiag.add("remote video offer resolved result:"+r);handler.postDelayed(()->{if(call==x&&videoUpgradePending){videoUpgradePending=false;callStatus="Разговор";update();}},25000);}
      else if(s==org.linphone.core.Call.State.Paused||s==org.linphone.core.Call.State.PausedByRemote)callStatus="На удержании";
      else if(s==org.linphone.core.Call.State.End||s==org.linphone.core.Call.State.Error||s==org.linphone.core.Call.State.Released){finishCall(x,s);}
      // Runs for every state not claimed by the team helper, including states of other calls, but
      // adds diagnostics only for the tracked call.
      telecom.state(x,s);if(x==call)CallDiag.add("state "+s+" msg:"+m);update();}
    // Stats are logged only for the tracked call, at most one video and one audio line per 10 s.
    // After the listener is added, the core starts, the iterate loop is posted, the account
    // connects and the recovery and chat helpers start. Any exception during setup leaves a
    // failure status and stops the service.
    @Override public void onCallStatsUpdated(Core core,Call x,org.linphone.core.CallStats stats){if(x!=call)return;if(stats.getType()==StreamType.Video){long now=SystemClock.elapsedRealtime();if(now-lastVideoLog<10000)return;lastVideoLog=now;org.linphone.core.CallParams p=x.getCurrentParams();VideoDefinition sent=p.getSentVideoDefinition();VideoDefinition recv=p.getReceivedVideoDefinition();PayloadType video=p.getUsedVideoPayloadType();Log.i("SKYNET-VIDEO","codec="+(video==null?"unknown":video.getMimeType())+" sent="+(sent==null?"unknown":sent.getWidth()+"x"+sent.getHeight())+" received="+(recv==null?"unknown":recv.getWidth()+"x"+recv.getHeight())+" fps="+p.getSentFramerate());return;}if(stats.getType()!=StreamType.Audio)return;long now=SystemClock.elapsedRealtime();if(now-lastAudioLog<10000)return;lastAudioLog=now;PayloadType payload=x.getCurrentParams().getUsedAudioPayloadType();Log.i("SKYNET-AUDIO",String.format(java.util.Locale.US,"codec=%s tx_net_kbps=%.1f rx_net_kbps=%.1f remote_loss=%.1f local_loss=%.1f rtt_ms=%.0f adaptive=%s",payload!=null?payload.getMimeType():"unknown",stats.getUploadBandwidth(),stats.getDownloadBandwidth(),stats.getSenderLossRate(),stats.getLocalLossRate(),stats.getRoundTripDelay()*1000,core.getAdaptiveRateAlgorithm()));}});core.start();handler.post(loop);connect();registrationRecovery.start();chatSync=new ChatSync(this);chatSync.start();}catch(Exception e){status="Не удалось запустить SIP";registered=false;update();stopSelf();}}
    /**
     * Ends of untracked calls are ignored. An incoming call that was never answered counts as
     * missed and gets a missed-call notification. saveHistory runs before the fields are reset,
     * because it reads peer, incoming, answered and connectedAt. Each video and microphone cleanup
     * step has its own try, so one failure does not skip the rest. The foreground type drops back
     * to idle.
     */
    void finishCall(Call x,org.linphone.core.Call.State s){if(call!=x)return;telecom.end();ringer.stop();if(incoming&&!answered)showMissed();saveHistory(incoming&&!answered?"Пропущенный":incoming?"Входящий":"Исходящий");call=null;connectedAt=0;answered=false;incoming=false;videoUpgradePending=false;videoConsentedCall=null;billingCall=null;billingName="";billingAddress="";callStatus=s==org.linphone.core.Call.State.Error?"Не удалось соединиться":"Звонок завершён";try{x.setCameraEnabled(false);}catch(RuntimeException ignored){}try{core.setVideoCaptureEnabled(false);}catch(RuntimeException ignored){}try{core.setNativeVideoWindowId(null);}catch(RuntimeException alreadyReleased){}try{core.setNativePreviewWindowId(null);}catch(RuntimeException alreadyReleased){}try{core.setMicEnabled(true);}catch(RuntimeException ignored){}try{foreground(false,false);}catch(RuntimeException ignored){}getSystemService(NotificationManager.class).cancel(112);CallDiag.add("ended state:"+s);CallDiag.finish(SipService.this,"call ended");update();if(reconnectAfterCall){reconnectAfterCall=false;handler.post(this::connect);}}
    /**
     * Rebuilds the single account from scratch. It returns during a call, without a core, or when
     * background SIP is off. If user, host or the vault password is empty, it shows a prompt and
     * leaves the core untouched. Transport defaults to TLS and port to 5061; any transport other
     * than TLS or TCP means UDP.
     */
    public void connect(){try{if(call!=null||core==null||!BackgroundSip.enabled(this))return;registered=false;SharedPreferences p=getSharedPreferences("account",0);String u=p.getString("user",""),h=p.getString("host",""),pass=Vault.read(this);if(u.isEmpty()||h.isEmpty()||pass.isEmpty()){status="Введите данные в профиле";update();return;}core.clearAccounts();core.clearAllAuthInfo();String transport=p.getString("transport","TLS");int port=p.getInt("port",5061);boolean encrypted=SecureLink.ready(this);Address id=Factory.instance().createAddress("sip:"+u+"@"+h);Address server=Factory.instance().createAddress("sip:"+h+":"+port);server.setTransport(transport.equals("TLS")?TransportType.Tls:transport.equals("TCP")?TransportType.Tcp:TransportType.Udp);
        // When SecureLink reports ready, the client certificate, key and root CA are set, server
        // certificate and CN checks are on, and SRTP is mandatory. Otherwise media is unencrypted
        // and SecureLink.upgrade runs after registration starts. Registration expires after 300 s,
        // and any exception ends with a profile-check status.
        AuthInfo info=Factory.instance().createAuthInfo(u,null,pass,null,null,h,null);if(encrypted){info.setTlsCert(p.getString("tls_cert",""));info.setTlsKey(Vault.get(this,"tls_key"));core.setRootCaData(p.getString("tls_ca",""));core.verifyServerCertificates(true);core.verifyServerCn(true);core.setMediaEncryption(MediaEncryption.SRTP);core.setMediaEncryptionMandatory(true);}else{core.setMediaEncryptionMandatory(false);core.setMediaEncryption(MediaEncryption.None);}core.addAuthInfo(info);AccountParams ap=core.createAccountParams();ap.setIdentityAddress(id);ap.setServerAddress(server);ap.setRegisterEnabled(true);ap.setExpires(300);Account a=core.createAccount(ap);core.addAccount(a);core.setDefaultAccount(a);status="Подключение…";update();if(!encrypted)SecureLink.upgrade(this);}catch(Exception e){status="Проверьте данные профиля";update();}}
    /**
     * Caller-lookup result, meaningful only while billingCall is the tracked call.
     */
    JSONObject billingDetails=new JSONObject();
    String billingName="",billingAddress="";
    public boolean videoUpgradePending=false;
    /**
     * Uses the looked-up name only for the call it was fetched for and only when it is non-empty;
     * otherwise falls back to peerLabel.
     */
    String callName(){return call==billingCall&&!billingName.isEmpty()?billingName:peerLabel();}
    String callAddress(){return call==billingCall?billingAddress:"";}
    /**
     * Runs once per call and returns if this call is already being looked up. The fields are
     * cleared first so a previous caller's data never shows. The request runs on its own thread.
     * The main thread applies the result only if the same call is still tracked, the account is
     * unchanged and the response status is found. Request failures are ignored, which leaves the
     * name empty.
     */
    void lookupCaller(Call target){if(billingCall==target)return;billingCall=target;billingName="";billingAddress="";billingDetails=new JSONObject();String number=peer,account=ChatApi.user(this);new Thread(()->{try{JSONObject response=ChatApi.request(this,"caller?phone="+java.net.URLEncoder.encode(number,"UTF-8"),null);handler.post(()->{if(call==target&&billingCall==target&&account.equals(ChatApi.user(this))&&"found".equals(response.optString("status"))){billingDetails=response;billingName=response.optString("name","");billingAddress=response.optString("address","");update();}});}catch(Exception ignored){}},"caller-lookup").start();}
    /**
     * Saves the SIP display name under the username in caller_names only when it is non-blank and
     * differs from the username. Control characters are removed and the name is cut to 120
     * characters.
     */
    void rememberPeer(Call target){lookupCaller(target);String remote=target.getRemoteAddress().getDisplayName();if(peer==null||remote==null||remote.trim().isEmpty()||remote.trim().equals(peer))return;String clean=remote.replaceAll("[\\p{Cntrl}]","").trim();if(clean.length()>120)clean=clean.substring(0,120);getSharedPreferences("caller_names",0).edit().putString(peer,clean).apply();}
    /**
     * Lookup order is saved contact name, then remembered display name, then the raw username; a
     * null peer becomes an empty key.
     */
    String peerLabel(){String key=peer==null?"":peer;return getSharedPreferences("contacts",0).getString(key,getSharedPreferences("caller_names",0).getString(key,key));}
    void hideIncoming(){getSystemService(NotificationManager.class).cancel(112);}
    void showIncoming(){showIncoming(true);}
    /**
     * The notification and the ringer are tried separately, so a failure in one still lets the
     * other run; each failure is flagged in the diagnostics.
     */
    void presentIncoming(){try{showIncoming();}catch(RuntimeException e){CallDiag.flag();CallDiag.add("incoming notification failed:"+e.getClass().getSimpleName());}try{ringer.start(this);}catch(RuntimeException e){CallDiag.flag();CallDiag.add("incoming ringtone failed:"+e.getClass().getSimpleName());}}
    boolean screenInteractive(){return getSystemService(PowerManager.class).isInteractive();}
    /**
     * True only when MainActivity is visible and the screen is on and unlocked; a missing keyguard
     * manager counts as unlocked.
     */
    boolean callScreenVisible(){KeyguardManager keys=getSystemService(KeyguardManager.class);return MainActivity.visible&&screenInteractive()&&(keys==null||!keys.isKeyguardLocked());}
    /**
     * Wakes the screen only if it is off; the 10 s timeout on acquire releases the wake lock.
     */
    void wakeIncomingScreen(){try{PowerManager power=getSystemService(PowerManager.class);if(!power.isInteractive()){
        @SuppressWarnings("deprecation") PowerManager.WakeLock wake=power.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP,"SKYNET-SIP:incoming");wake.acquire(10000);}}catch(Exception ignored){Log.w("SKYNET-SIP","Screen wake unavailable");}}
    /**
     * Returns while the telecom helper awaits its UI, and cancels notification 112 instead when
     * the app screen is already visible. Request codes 1, 2 and 3 keep the open, answer and
     * decline intents distinct. Decline reaches onStartCommand with action DECLINE. From API 31
     * CallStyle provides the answer and decline buttons; older versions get plain actions.
     */
    void showIncoming(boolean fullScreen){if(telecom.awaitingUi())return;if(callScreenVisible()){hideIncoming();return;}PendingIntent open=PendingIntent.getActivity(this,1,new Intent(this,CallActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);PendingIntent answer=PendingIntent.getActivity(this,2,new Intent(this,CallActivity.class).setAction("am.skynet.sip.ANSWER").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);PendingIntent decline=PendingIntent.getService(this,3,new Intent(this,SipService.class).setAction("DECLINE"),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);Person caller=null;if(Build.VERSION.SDK_INT>=28){caller=new Person.Builder().setName(peerLabel().isEmpty()?"SKYNET SIP":peerLabel()).setUri("tel:"+peer).build();}Notification.Builder b=new Notification.Builder(this,"incoming_v4").setSmallIcon(R.drawable.ic_sip).setContentTitle("Входящий: "+peerLabel()).setContentText("Входящий звонок SKYNET SIP").setContentIntent(open).setCategory(Notification.CATEGORY_CALL).setVisibility(Notification.VISIBILITY_PUBLIC).setOngoing(true);if(Build.VERSION.SDK_INT>=28)b.addPerson(caller);else b.addPerson("tel:"+peer);if(fullScreen)b.setFullScreenIntent(open,true);if(Build.VERSION.SDK_INT>=31)b.setStyle(Notification.CallStyle.forIncomingCall(caller,decline,answer));else{b.addAction(new Notification.Action.Builder(null,"Отклонить",decline).build());b.addAction(new Notification.Action.Builder(null,"Ответить",answer).build());}
        // Diagnostics only: flags a full-screen request that is not allowed, and any interruption
        // filter other than ALL.
        boolean fullScreenAllowed=fullScreenAllowed();if(fullScreen&&!fullScreenAllowed)CallDiag.flag();CallDiag.add("incoming notification fullscreen:"+fullScreen+" fsi_allowed:"+fullScreenAllowed+" interactive:"+screenInteractive()+" screen_visible:"+MainActivity.visible);NotificationManager manager=getSystemService(NotificationManager.class);NotificationChannel channel=manager.getNotificationChannel("incoming_v4");if(manager.getCurrentInterruptionFilter()!=NotificationManager.INTERRUPTION_FILTER_ALL)CallDiag.flag();try{CallDiag.add("dnd visual effects:"+manager.getNotificationPolicy().suppressedVisualEffects);}catch(RuntimeException ignored){}
        CallDiag.add("incoming dnd:"+manager.getCurrentInterruptionFilter()+" notifications:"+manager.areNotificationsEnabled()+" channel:"+(channel==null?-1:channel.getImportance()));
        // Id 112 is the incoming-call notification that hideIncoming, finishCall and the Connected
        // state cancel.
        manager.notify(112,b.build());if(fullScreen)wakeIncomingScreen();}
    boolean fullScreenAllowed(){
        // Before API 34 full-screen intents need no runtime check.
        if(Build.VERSION.SDK_INT<34)return true;
        // A thrown exception is reported as not allowed.
        try{return getSystemService(NotificationManager.class).canUseFullScreenIntent();}
        catch(RuntimeException securityPrivilegeChanged){return false;}
    }
    public boolean dial(String n){return dial(n,false);}
    /**
     * Refuses unless registered and idle, and only for 1 to 40 characters from digits, +, * and #.
     * The microphone foreground type is set before the invite, and false is returned if the core
     * cannot interpret the number.
     */
    public boolean dial(String n,boolean video){if(!registered||call!=null||!n.matches("[+0-9*#]{1,40}"))return false;foreground(true,false);CallDiag.begin(this,n,false,video);connectedAt=0;answered=false;incoming=false;Address address=core.interpretUrl(n);if(address==null)return false;org.linphone.core.CallParams p=core.createCallParams(null);
        // For a video call, prepareVideo throws SecurityException to the caller if camera
        // permission is missing. Marking videoConsentedCall makes later remote video offers on
        // this call be accepted with video on. The last dialed number is saved only when an invite
        // exists.
        if(video)prepareVideo();p.setVideoEnabled(video);call=core.inviteAddressWithParams(address,p);videoConsentedCall=video?call:null;if(call!=null)getSharedPreferences("history",0).edit().putString("last_dialed",n).apply();return call!=null;}
    /**
     * Each notification is tagged with the peer and uses id 201, so a second miss from the same
     * peer replaces the first.
     */
    void showMissed(){NotificationManager m=getSystemService(NotificationManager.class);NotificationChannel c=new NotificationChannel("missed_calls","Пропущенные звонки",NotificationManager.IMPORTANCE_HIGH);c.enableVibration(true);c.setShowBadge(true);m.createNotificationChannel(c);PendingIntent open=PendingIntent.getActivity(this,1546,new Intent(this,MainActivity.class).putExtra("page","Звонки").addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);Notification n=new Notification.Builder(this,"missed_calls").setSmallIcon(R.drawable.ic_sip).setNumber(1).setContentTitle("Пропущенный звонок").setContentText(peerLabel()).setContentIntent(open).setAutoCancel(true).setCategory(Notification.CATEGORY_MISSED_CALL).setVisibility(Notification.VISIBILITY_PRIVATE).build();m.notify("missed:"+peer,201,n);}
    /**
     * Puts the new entry first and keeps at most 199 older ones, so the list holds 200 at most.
     * Duration is in whole seconds from connection, or 0 if never connected. Any JSON or storage
     * error drops the entry.
     */
    void saveHistory(String t){try{SharedPreferences p=getSharedPreferences("history",0);JSONArray old=new JSONArray(p.getString("items","[]"));JSONArray n=new JSONArray();n.put(new JSONObject().put("account",ChatApi.user(this)).put("number",peer).put("name",peerLabel()).put("type",t).put("direction",incoming?"incoming":"outgoing").put("answered",answered).put("time",System.currentTimeMillis()).put("duration",connectedAt!=0?(System.currentTimeMillis()-connectedAt)/1000:0));for(int i=0;i<Math.min(old.length(),199);i++)n.put(old.get(i));p.edit().putString("items",n.toString()).apply();}catch(Exception ignored){}}
    /**
     * Always answers audio-only; video comes later through answerVideo or upgradeVideo.
     */
    public void answer(){ringer.stop();if(call!=null){foreground(true,false);CallParams params=core.createCallParams(call);params.setVideoEnabled(false);call.acceptWithParams(params);}}
    /**
     * Throws before changing anything if camera permission is missing. Picks the first device
     * whose name contains front; if none does, the current device stays.
     */
    void prepareVideo(){if(checkSelfPermission(Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED)throw new SecurityException("Camera permission");foreground(true,true);core.setVideoCaptureEnabled(true);for(String device:core.getVideoDevicesList())if(device.toLowerCase(java.util.Locale.ROOT).contains("front")){core.setVideoDevice(device);break;}VideoQuality.apply(this,core);VideoDefinition preferred=core.getPreferredVideoDefinition();CallDiag.add("capture prepared device:"+core.getVideoDevice()+" definition:"+(preferred==null?"none":preferred.getWidth()+"x"+preferred.getHeight())+" fps:"+core.getPreferredFramerate());}
    /**
     * Works only for an answered, streaming, non-team call. A zero result from update returns
     * true. An exception or a non-zero result clears the consent and capture and returns false.
     */
    public boolean upgradeVideo(){if(team.active())return false;Call x=call;if(x==null||!answered)return false;if(x.getState()!=org.linphone.core.Call.State.StreamsRunning)return false;try{videoConsentedCall=x;prepareVideo();CallParams p=core.createCallParams(x);p.setVideoEnabled(true);x.setCameraEnabled(true);if(x.update(p)==0){videoUpgradePending=false;CallDiag.add("video upgrade requested/accepted");update();return true;}}catch(Exception failure){CallDiag.add("video upgrade failed: "+failure.getClass().getSimpleName());}videoConsentedCall=null;core.setVideoCaptureEnabled(false);return false;}
    public void answerVideo(){
        Call target=call;
        // Only an unanswered incoming call can be answered with video.
        if(target==null||!incoming||answered)return;
        // Consent is recorded before accepting, so later video offers on this call are accepted
        // with video.
        videoConsentedCall=target;CallDiag.markVideo();CallDiag.add("answering with video");prepareVideo();ringer.stop();
        CallParams params=core.createCallParams(call);params.setVideoEnabled(true);call.acceptWithParams(params);
    }
    /**
     * Switches to the first device that differs from the current one and whose name does not
     * contain static, then reapplies the quality settings.
     */
    public void switchCamera(){String active=core.getVideoDevice();for(String device:core.getVideoDevicesList())if(!device.equals(active)&&!device.toLowerCase(java.util.Locale.ROOT).contains("static")){core.setVideoDevice(device);break;}VideoQuality.apply(this,core);}
    public void hangup(){hangup("unspecified");}
    /**
     * The team helper may take the hangup. Otherwise the tracked call is terminated, and the
     * per-call reset happens later in finishCall when End arrives.
     */
    public void hangup(String source){CallDiag.add("local hangup requested by "+source);CallDiag.flag();ringer.stop();if(team.hangup())return;Call c=call;if(c!=null){videoUpgradePending=false;try{c.setCameraEnabled(false);core.setVideoCaptureEnabled(false);}catch(RuntimeException ignored){}CallDiag.add("terminate requested result:"+c.terminate());}}
    /**
     * Toggles the microphone; finishCall turns it back on after every call.
     */
    public void mute(){if(core!=null)core.setMicEnabled(!core.isMicEnabled());update();}
    /**
     * Chooses earpiece if the current output is the speaker, otherwise the speaker. It reads the
     * call's output, or the core's when the call has none. If no device of the target type exists,
     * the output is left unchanged.
     */
    public void speaker(){if(core==null||call==null)return;org.linphone.core.AudioDevice output=call.getOutputAudioDevice();if(output==null)output=core.getOutputAudioDevice();org.linphone.core.AudioDevice.Type target=output!=null&&output.getType()==org.linphone.core.AudioDevice.Type.Speaker?org.linphone.core.AudioDevice.Type.Earpiece:org.linphone.core.AudioDevice.Type.Speaker;for(org.linphone.core.AudioDevice candidate:core.getAudioDevices())if(candidate.getType()==target){call.setOutputAudioDevice(candidate);core.setOutputAudioDevice(candidate);break;}update();}
    /**
     * A Paused call is resumed; any other state, including PausedByRemote, gets a pause request.
     */
    public void hold() {
        if(call==null)
            return;
        if(call.getState()==org.linphone.core.Call.State.Paused)
            call.resume();
        else
            call.pause();
    }
    public void dtmf(char c){if(call!=null)call.sendDtmf(c);}
    /**
     * ANSWER and DECLINE act only on an unanswered incoming call. The service is sticky only while
     * background SIP is on and the core exists.
     */
    @Override public int onStartCommand(Intent i,int f,int id){if(i!=null&&call!=null){if("ANSWER".equals(i.getAction())&&incoming&&!answered)answer();else if("DECLINE".equals(i.getAction())&&incoming&&!answered)hangup("notification_decline");}return BackgroundSip.enabled(this)&&core!=null?START_STICKY:START_NOT_STICKY;}
    /**
     * Stops the helpers and the iterate loop before stopping the core, then clears the static
     * state and broadcasts it so the UI shows the service as disconnected.
     */
    @Override public void onDestroy(){telecom.end();registrationRecovery.stop();if(chatSync!=null)chatSync.stop();ringer.stop();handler.removeCallbacksAndMessages(null);if(core!=null){core.stop();core=null;}instance=null;registered=false;status="Не подключён";update();super.onDestroy();}@Override public IBinder onBind(Intent i){return null;}}
