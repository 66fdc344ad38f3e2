/*
 * Drives the GtLocation module through a Robolectric host activity and checks the JSON answers
 * collected in JSAnswers, in call order. One test gives the platform location service a GPS fix
 * and calls requestLocation. The other follows requestLocationMap through the map picker and its
 * search screen, handing each screen's result intent back to the screen that started it, until the
 * host receives the picked place. The static helpers fix and row are shared with
 * TencentMapActivityTest, which opens the same picker directly.
 */
package com.fenridor.uniplugin.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import io.dcloud.feature.uniapp.JSAnswers;
import io.dcloud.feature.uniapp.UniHostActivity;

@RunWith(RobolectricTestRunner.class)
public class GtLocationModuleTest {
    /**
     * Collects every answer the module sends, so a test can check both the content of the n-th
     * answer and that no extra answer arrived.
     */
    private final JSAnswers answers = new JSAnswers();
    private final UniHostActivity host = Robolectric.buildActivity(UniHostActivity.class).setup().get();

    /** Gives the platform a GPS fix. */
    static void fix(Context context, double lat, double lng) {
        // Passed to the shadow LocationManager as a GPS-provider fix; setTime gives it a current
        // timestamp.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** The row of the list, laid out. */
    static View row(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.rv_list);
        // The list is measured and laid out at a fixed 1080×1920 so its view holders are bound;
        // without this findViewHolderForAdapterPosition returns null and the caller's click
        // throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void requestLocationAnswersTheNamedFixOrTheGpsHint() {
        host.callModuleMethod("GtLocation", "requestLocation", "[]", answers);
        // Drained so anything the module posted to the main thread has run before the answer is
        // read.
        ShadowLooper.idleMainLooper();
        // No fix has been simulated yet, so the first answer is a fail that carries the GPS hint
        // message.
        assertEquals("fail", answers.get(0).getString("code"));
        assertEquals("定位失败，请检查GPS服务是否开启", answers.get(0).getString("msg"));

        // With the fix at 39.9088, 116.3974 the second call answers success, with province, city,
        // address and cityCode filled for that point and the latitude kept as the fix's value.
        fix(host, 39.9088, 116.3974);
        host.callModuleMethod("GtLocation", "requestLocation", "[]", answers);
        ShadowLooper.idleMainLooper();
        JSONObject answer = answers.get(1);
        assertEquals("success", answer.getString("code"));
        assertEquals("北京市", answer.getString("province"));
        assertEquals("北京市", answer.getString("city"));
        assertEquals("北京市东城区东长安街", answer.getString("address"));
        assertEquals("110100", answer.getString("cityCode"));
        assertEquals(39.9088, answer.getDoubleValue("latitude"), 1e-9);
        // Exactly two answers: each call answered once, and the failed call was not answered
        // again.
        assertEquals(2, answers.size());
    }

    @Test
    public void requestLocationMapPicksANearbyPlaceOrASearchedOne() {
        fix(host, 39.9088, 116.3974);
        host.callModuleMethod("GtLocation", "requestLocationMap", "[]", answers);
        ShadowLooper.idleMainLooper();
        // requestLocationMap starts the picker for a result; this intent builds the picker and
        // later routes the picker's result back to the host.
        Intent started = shadowOf(host).getNextStartedActivityForResult().intent;
        TencentMapActivity map = Robolectric.buildActivity(TencentMapActivity.class, started).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView list = map.findViewById(R.id.rv_list);
        assertEquals(3, list.getAdapter().getItemCount()); // 天安门, 故宫博物院, 国家大剧院 within 1000 m

        // search a keyword, take the first place; the camera moves there
        map.findViewById(R.id.llSearch).performClick();
        // The search screen is started with the region set to the city of the current fix.
        Intent searchIntent = shadowOf(map).getNextStartedActivityForResult().intent;
        assertEquals("北京市", searchIntent.getStringExtra("region"));
        TencentMapSearchActivity search = Robolectric.buildActivity(TencentMapSearchActivity.class, searchIntent).setup().get();
        ((EditText) search.findViewById(R.id.etSearch)).setText("北海");
        search.findViewById(R.id.ivSearch).performClick();
        ShadowLooper.idleMainLooper();
        // Tapping the first result finishes the search screen; its result intent is handed back to
        // the picker by hand, because Robolectric does not deliver results between separately
        // built activities.
        row(search, 0).performClick();
        assertTrue(search.isFinishing());
        shadowOf(map).receiveResult(searchIntent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        ShadowLooper.idleMainLooper();

        // Confirm finishes the picker; its result goes to the host, which turns it into the
        // module's single answer.
        map.findViewById(R.id.tv_right).performClick();
        assertTrue(map.isFinishing());
        shadowOf(host).receiveResult(started, Activity.RESULT_OK, shadowOf(map).getResultIntent());
        JSONObject answer = answers.get(0);
        assertEquals("success", answer.getString("code"));
        assertEquals("北京市", answer.getString("province"));
        assertEquals("北京市", answer.getString("city"));
        assertEquals("西城区", answer.getString("district"));
        assertEquals("北京市西城区文津街1号", answer.getString("address"));
        // District, address, coordinates and cityCode belong to the searched place and not to the
        // fix, so the search result replaced the nearby choice.
        assertEquals("39.9254", answer.getString("latitude"));
        assertEquals("116.3891", answer.getString("longitude"));
        assertEquals("110102", answer.getString("cityCode"));
    }
}
