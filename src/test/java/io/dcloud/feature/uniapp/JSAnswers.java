/*
 * The answers can be read with the usual list calls, the latest at size() - 1; one-shot and
 * keep-alive answers go in alike.
 */
package io.dcloud.feature.uniapp;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/** The page's side of a module call in tests: keeps each answer the module gives, in order. */
public class JSAnswers extends ArrayList<JSONObject> implements UniJSCallback {
    @Override
    public void invoke(Object data) {
        add((JSONObject) data);
    }

    @Override
    public void invokeAndKeepAlive(Object data) {
        invoke(data);
    }
}
