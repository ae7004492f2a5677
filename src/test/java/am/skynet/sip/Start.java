package am.skynet.sip;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ChatServer;
import standin.SoftKeyStore;

/**
 * The start: runs the app in its host, Robolectric, as the launcher would. It starts the server
 * stand-in on 127.0.0.1 (which points the app at it), installs the Keystore stand-in, launches the
 * activity that the manifest's launcher filter resolves to and prints the texts on the screen it shows.
 * Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void launch() throws Exception {
        ChatServer server = ChatServer.start();
        SoftKeyStore.install();
        try {
            Activity screen = Harness.launch().get();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Сервер: " + server.origin());
            print(screen.getWindow().getDecorView());
        } finally {
            server.stop();
        }
    }

    static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text.length() > 0) System.out.println(text);
            else if (hint != null) System.out.println("[" + hint + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
