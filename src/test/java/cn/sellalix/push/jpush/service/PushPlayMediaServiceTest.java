/*
 * Drives PushPlayMediaService through its static launch helpers under Robolectric and checks what
 * PushPayManager speaks. Robolectric records the service starts that the launch helpers request,
 * and deliverStarts feeds those starts to the service controller one by one. initTextToSpeech
 * fires the engine's init listener by hand, so each test decides whether results queue or play at
 * once. spoken reads the sentences from the last TextToSpeech that was created.
 */
package cn.sellalix.push.jpush.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.speech.tts.TextToSpeech;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;

import pay.PushPayManager;

@RunWith(RobolectricTestRunner.class)
public class PushPlayMediaServiceTest {

    Application app;
    ServiceController<PushPlayMediaService> service;
    int startId;

    @Before
    public void setUp() throws Exception {
        // a fresh app gets a fresh manager
        Field instance = PushPayManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the static field matters because getInstance would otherwise return the manager
        // from an earlier test, with that test's engine, ready flag and pending list.
        instance.set(null, null);
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(PushPlayMediaService.class).create();
    }

    /** Delivers the starts the launches asked for, as the system does. */
    void deliverStarts() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Each delivery gets a new start id, counted across the whole test, as the system
            // would assign.
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    List<String> spoken() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }

    void initTextToSpeech() {
        // The engine reports SUCCESS here, so onInit sets the language, marks the manager ready
        // and flushes pending.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    @Test
    public void speaksPaymentPushes() {
        // Both of these results arrive before init, so they wait in pending. The third launch
        // comes after init and is spoken at once, behind them.
        PushPlayMediaService.launchSuccess(app, 2, "m1", "{\"PAY_CHANNEL\":\"1\"}", "12.50");
        PushPlayMediaService.launchWithChannel(app, 1, "m2", "{}", "2", "3.00");
        deliverStarts();
        // results that came before the engine was ready are spoken in order once it is
        initTextToSpeech();
        PushPlayMediaService.launch(app, 1, 1, "m3", "{}", "");
        deliverStarts();
        // The first sentence carries "12.50" with the unit appended. The third launch's empty
        // money adds nothing.
        assertEquals(Arrays.asList("支付宝收款12.50元", "用户取消支付3.00元", "用户取消支付"), spoken());
        // Checks that the queue mode used is QUEUE_ADD, so later results are added behind earlier
        // ones.
        assertEquals(TextToSpeech.QUEUE_ADD, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getQueueMode());
    }

    @Test
    public void channelMapping() {
        // Each channel is sent as a bare JSON number. The launch with OTHER has no PAY_CHANNEL at
        // all.
        for (String channel : new String[]{"2", "9", "11", "12", "5"}) {
            PushPlayMediaService.launchSuccess(app, 1, "m" + channel, "{\"PAY_CHANNEL\":" + channel + "}", "1");
        }
        PushPlayMediaService.launchSuccess(app, 1, "m", "{\"OTHER\":1}", "1");
        PushPlayMediaService.launchWithChannel(app, 1, "c1", "{}", "1", "8");
        PushPlayMediaService.launchWithChannel(app, 1, "c2", "{}", null, "8");
        deliverStarts();
        initTextToSpeech();
        // Eight launches are expected to yield only six sentences, so two of them speak nothing.
        // The four success sentences come first, and the two cancel sentences carry no money even
        // though "8" is passed.
        assertEquals(Arrays.asList("微信收款1元", "云支付收款1元", "银行收款1元", "数字人民币收款1元",
                "用户取消支付", "用户取消支付"), spoken());
    }
}
