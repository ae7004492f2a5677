package am.skynet.sip;

import static am.skynet.sip.Harness.*;
import static org.junit.Assert.*;

import android.view.ViewGroup;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.Call;
import org.linphone.core.CallParams;
import org.linphone.core.Core;
import org.robolectric.RobolectricTestRunner;

/** Jobs 5 and 15: in-call controls (mute, speaker, DTMF keypad, remote hold, video upgrade) and the video call's report. */
@RunWith(RobolectricTestRunner.class)
public class InCallTest {
    @Before public void up() throws Exception { Harness.up(); }
    @After public void down() { Harness.down(); }

    /** Taps a call control: its circle (the control itself only carries the title). */
    static void control(MainActivity a, String title) {
        until(() -> find(a, title) != null, 8000);
        ((ViewGroup) find(a, title)).getChildAt(0).performClick();
        step();
    }

    @Test public void muteSpeakerKeypadHoldAndVideo() throws Exception {
        MainActivity a = DialTest.open("103");
        Core phone = phone("104");
        DialTest.talk(a, phone, "104");
        Call other = phone.getCalls()[0];

        control(a, "Микрофон\nВкл.");
        assertNotNull(find(a, "Микрофон\nВыкл."));
        assertFalse(SipService.instance.core.isMicEnabled());
        control(a, "Динамик\nВыкл.");
        assertNotNull(find(a, "Динамик\nВкл."));

        // The keypad sends its keys to the other side.
        control(a, "Клавиши");
        tap(a, "5");
        tap(a, "#");
        until(() -> other.dtmfReceived().equals("5#"), 8000);
        assertTrue(screen(a).contains("5#"));
        tap(a, "Вернуться к звонку");

        // The other side holds the call, then resumes it.
        other.pause();
        until(() -> screen(a).contains("● На удержании") && other.getState() == Call.State.Paused, 8000);
        other.resume();
        until(() -> screen(a).contains("● Разговор"), 8000);

        // The other side offers video; accepted here, the video screen shows.
        phone.getVideoActivationPolicy().setAutomaticallyAccept(true);
        CallParams video = phone.createCallParams(other);
        video.setVideoEnabled(true);
        other.update(video);
        until(() -> screen(a).contains("Предлагает включить видео"), 8000);
        control(a, "Принять видео");
        until(() -> find(a, "Сменить\nкамеру") != null, 8000);
        assertTrue(other.getCurrentParams().isVideoEnabled());
        assertNotNull(find(a, "Завершить видеозвонок"));
        control(a, "Сменить\nкамеру");
        assertEquals("BackFacingCamera", SipService.instance.core.getVideoDevice());

        // Ended by the other side: the video call still leaves its report.
        other.terminate();
        until(() -> server.diags().size() == 1, 8000);
        JSONObject report = server.diags().get(0);
        assertEquals("104", report.getString("peer"));
        assertTrue(report.getJSONArray("lines").toString().contains("video upgrade requested"));
        assertNotNull(find(a, "Набрать номер"));
    }
}
