package am.skynet.sip;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Before public void up() throws Exception { Harness.up(); }
    @After public void down() { Harness.down(); }

    @Test public void registers() throws Exception {
        Harness.account("103");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Harness.until(() -> SipService.registered, 5000);
        Harness.tap(a, "Профиль");
        Harness.step();
        System.out.println(Harness.screen(a));
        assertTrue(Harness.screen(a).contains("Подключён"));
    }
}
