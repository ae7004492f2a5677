package am.skynet.sip;

/**
 * This is a call-only screen that reuses MainActivity rendering.
 */
public class CallActivity extends MainActivity {
  @Override void render() {
    SipService service = SipService.instance;
    if (service == null || service.call == null) {
      // No active call: close this call-only screen.
      callWindow();
      finishAndRemoveTask();
      return;
    }
    super.render();
  }

  @Override void checkCallScreenPermission() {
    // This activity is the call screen itself.
  }
}
