/*
 * Turns payment results into spoken sentences through one process-wide TextToSpeech engine.
 * getInstance creates the singleton once, and its constructor starts the engine with this object
 * as the init listener. play either speaks a result at once or appends it to pending until onInit
 * runs. play and onInit share ready and pending under the instance lock, so a result cannot land
 * in pending after the flush. Every spoken result goes through sentence, which maps the type to
 * text, and the optional Logger hears each sentence and each error.
 */
package pay;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import logging.Logger;
import model.PayResult;
import util.StringUtils;

/**
 * Speaks payment results with the platform's TextToSpeech, one after another. Results that
 * arrive before the engine is ready wait in order.
 */
public class PushPayManager implements TextToSpeech.OnInitListener {

    private static PushPayManager instance;
    private final TextToSpeech textToSpeech;
    private final List<PayResult> pending = new ArrayList<>();
    private boolean ready;
    private Logger logger;

    private PushPayManager(Context context) {
        // The application context is kept so the long-lived engine does not hold on to whichever
        // Activity or Service asked first.
        textToSpeech = new TextToSpeech(context.getApplicationContext(), this);
    }

    /**
     * Only the first call's context is used. Later calls get the same instance whatever context
     * they pass.
     */
    public static synchronized PushPayManager getInstance(Context context) {
        if (instance == null) {
            instance = new PushPayManager(context);
        }
        return instance;
    }

    /**
     * Passing null turns reporting off, because speak and error both check for a null logger.
     */
    public void attach(Logger logger) {
        this.logger = logger;
    }

    /**
     * Before a successful onInit, results wait in pending in arrival order. If init fails, ready
     * stays false and every later result keeps waiting.
     */
    public synchronized void play(PayResult result) {
        if (ready) {
            speak(result);
        } else {
            pending.add(result);
        }
    }

    @Override
    public synchronized void onInit(int status) {
        // A failed init returns before ready is set, so pending is kept and nothing is spoken.
        if (status != TextToSpeech.SUCCESS) {
            error("tts_init", new IllegalStateException("TextToSpeech init failed: " + status));
            return;
        }
        // setLanguage returns negative codes when the locale's data is missing or unsupported. The
        // error is reported, but the engine is still marked ready and used.
        if (textToSpeech.setLanguage(Locale.CHINA) < TextToSpeech.LANG_AVAILABLE) {
            error("tts_language", new IllegalStateException("Chinese not supported"));
        }
        ready = true;
        // Queued results are spoken in arrival order. With QUEUE_ADD in speak, they stay ahead of
        // anything played later.
        for (PayResult result : pending) {
            speak(result);
        }
        // The list is cleared after the loop rather than inside it, because removing elements
        // during the for-each would break the iteration.
        pending.clear();
    }

    private void speak(PayResult result) {
        String text = sentence(result);
        if (text == null) {
            // An unknown type is reported and skipped without logging a sentence. Later results
            // still play.
            error("unknown_type", new IllegalArgumentException("unknown pay type: " + result.getType()));
            return;
        }
        // QUEUE_ADD: each result is spoken after the ones before it
        textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, null, result.getMsgId());
        if (logger != null) {
            logger.info("play " + result.getMsgId() + ": " + text);
        }
    }

    private void error(String code, Throwable e) {
        if (logger != null) {
            logger.error(code, "PushPayManager", e);
        }
    }

    /** The sentence for a result, with the money where given; null for an unknown type. */
    private static String sentence(PayResult result) {
        // Example: money "12.50" becomes "12.50元". Null or "" adds nothing, so success_alipay with
        // no money speaks only its prefix, and user_cancel_pay never uses the money.
        String money = StringUtils.isEmpty(result.getMoney()) ? "" : result.getMoney() + "元";
        // String.valueOf turns a null type into "null". That string falls to default and gives
        // null, so the switch never throws on a null type.
        switch (String.valueOf(result.getType())) {
            case "user_cancel_pay":
                return "用户取消支付";
            case "user_cancel_pay_money":
                return "用户取消支付" + money;
            case "success_alipay":
                return "支付宝收款" + money;
            case "success_wechat":
                return "微信收款" + money;
            case "success_cloud":
                return "云支付收款" + money;
            case "success_bank":
                return "银行收款" + money;
            case "success_digital_yuan":
                return "数字人民币收款" + money;
            default:
                return null;
        }
    }
}
