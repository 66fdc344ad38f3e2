/*
 * Builds a resumed UniHostActivity and checks that getModule finds each of seven plug-in names. It
 * then calls getUserOldCacheData with no arguments and an inline callback, and expects exactly one
 * answer, coded "success", by the time callModuleMethod returns.
 */
package io.dcloud.feature.uniapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The README's start example: the host registers every plug-in and a module answers through its callback. */
@RunWith(RobolectricTestRunner.class)
public class UniHostActivityTest {

    @Test
    public void hostRegistersThePlugInsAndAModuleAnswersThroughItsCallback() {
        UniHostActivity host = Robolectric.buildActivity(UniHostActivity.class).setup().get();
        for (String name : new String[]{"GtNativeMethod", "GtLocation", "GtImageUtils", "GtSpeakerBoxLink",
                "GtBrowser", "GtFaceVerify", "GtFaceVerifyJY"}) {
            // The name is the assertion message, so a failure tells which module is missing.
            assertNotNull(name, host.getModule(name));
        }

        List<Object> answers = new ArrayList<>();
        host.callModuleMethod("GtNativeMethod", "getUserOldCacheData", "[]", new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                answers.add(data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                answers.add(data);
            }
        });
        // Both callback paths add to the list, so exactly one answer of either kind is expected.
        assertEquals(1, answers.size());
        assertEquals("success", ((JSONObject) answers.get(0)).getString("code"));
    }
}
