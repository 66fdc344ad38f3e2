/*
 * Stand-in for the uni-app host (not to be had here): the app's start. It registers the plug-ins
 * listed in assets/dcloud_uniplugins.json, calls a module's @UniJSMethod by name as page
 * JavaScript would, and hands activity and permission results on to every module.
 */
package io.dcloud.feature.uniapp;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.util.LinkedHashMap;
import java.util.Map;

public class UniHostActivity extends FragmentActivity {

    private final Map<String, UniModule> modules = new LinkedHashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // as on the device, the hardware keystore provider is there when the app starts (one from
        // another class loader, as in an earlier test, is replaced)
        if (!(Security.getProvider("AndroidKeyStore") instanceof androidkeystore.AndroidKeyStoreProvider)) {
            Security.removeProvider("AndroidKeyStore");
            Security.addProvider(new androidkeystore.AndroidKeyStoreProvider());
        }
        UniSDKInstance instance = new UniSDKInstance(this);
        try (InputStream in = getAssets().open("dcloud_uniplugins.json")) {
            JSONObject registration = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (Object group : registration.getJSONArray("nativePlugins")) {
                for (Object item : ((JSONObject) group).getJSONArray("plugins")) {
                    JSONObject plugin = (JSONObject) item;
                    UniModule module = (UniModule) Class.forName(plugin.getString("class")).getDeclaredConstructor().newInstance();
                    module.mUniSDKInstance = instance;
                    modules.put(plugin.getString("name"), module);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("plug-in registration failed", e);
        }
    }

    public UniModule getModule(String name) {
        return modules.get(name);
    }

    /**
     * Calls module.method as page JavaScript would: jsonArgs is the JSON array of arguments, and a
     * UniJSCallback parameter takes the callback. Answers the method's return value.
     */
    public Object callModuleMethod(String moduleName, String methodName, String jsonArgs, UniJSCallback callback) {
        UniModule module = modules.get(moduleName);
        if (module == null) {
            throw new IllegalArgumentException("no module " + moduleName);
        }
        JSONArray args = JSON.parseArray(jsonArgs == null ? "[]" : jsonArgs);
        for (Method method : module.getClass().getMethods()) {
            UniJSMethod annotation = method.getAnnotation(UniJSMethod.class);
            if (annotation == null || !method.getName().equals(methodName)) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            int next = 0;
            for (int i = 0; i < types.length; i++) {
                values[i] = types[i] == UniJSCallback.class ? callback : args.getObject(next++, types[i]);
            }
            // A uiThread method called from another thread is posted to the main thread and
            // answers null; a method without uiThread runs on the caller's thread here, where
            // uni-app runs it on its JavaScript thread.
            if (annotation.uiThread() && Looper.myLooper() != Looper.getMainLooper()) {
                runOnUiThread(() -> invoke(method, module, values));
                return null;
            }
            return invoke(method, module, values);
        }
        throw new IllegalArgumentException("no @UniJSMethod " + moduleName + "." + methodName);
    }

    private static Object invoke(Method method, UniModule module, Object[] values) {
        try {
            return method.invoke(module, values);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (UniModule module : modules.values()) {
            module.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (UniModule module : modules.values()) {
            module.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onDestroy() {
        for (UniModule module : modules.values()) {
            if (module instanceof UniDestroyableModule) {
                ((UniDestroyableModule) module).destroy();
            }
        }
        super.onDestroy();
    }
}
