/*
 * Telecom entry point that hands each incoming connection request to the running SipService's
 * telecom helper. Requests are keyed by a token taken from the request extras. With no running
 * service, it returns a failed connection with cause CANCELED.
 */
package am.skynet.sip;

import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccountHandle;

public final class SipConnectionService extends ConnectionService {
    /**
     * Null when the request has no extras or no token.
     */
    private String token(ConnectionRequest request) {
        Bundle extras = request.getExtras();
        return extras == null ? null : extras.getString(TelecomCalls.TOKEN);
    }

    @Override
    public Connection onCreateIncomingConnection(PhoneAccountHandle account,
                                                 ConnectionRequest request) {
        SipService service = SipService.instance;
        return service == null ? Connection.createFailedConnection(new DisconnectCause(DisconnectCause.CANCELED))
                : service.telecom.create(token(request));
    }

    @Override
    public void onCreateIncomingConnectionFailed(PhoneAccountHandle account,
                                                 ConnectionRequest request) {
        SipService service = SipService.instance;
        // A failure is forwarded only if a service instance is running.
        if (service != null)
            service.telecom.failed(token(request));
    }
}
