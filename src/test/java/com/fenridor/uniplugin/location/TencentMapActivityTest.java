/*
 * Opens the map picker directly, with a start point, an optional distance limit and its size in
 * the intent. Each test then drives the picker by clicking list rows, the search entry, the reset
 * button and the confirm button, or by moving the map camera. Toasts, isFinishing and the result
 * intent show when confirm is refused and what it returns. Row lookup reuses
 * GtLocationModuleTest.row.
 */
package com.fenridor.uniplugin.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.tencent.tencentmap.mapsdk.maps.CameraUpdateFactory;
import com.tencent.tencentmap.mapsdk.maps.SupportMapFragment;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The picker's rules: range check, a tapped place keeps the list, confirm without an address, "无". */
@RunWith(RobolectricTestRunner.class)
public class TencentMapActivityTest {

    /**
     * The extras carry the start coordinates, whether the distance limit applies, and the limit in
     * metres. setup runs create through resume, and the looper is idled so the first address
     * lookup and list fill have completed.
     */
    private static TencentMapActivity open(double lat, double lng, boolean limited, int range) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TencentMapActivity.class)
                .putExtra("latitude", lat).putExtra("longitude", lng)
                .putExtra("needLimitedRange", limited).putExtra("rangeSize", range);
        TencentMapActivity map = Robolectric.buildActivity(TencentMapActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return map;
    }

    private static void confirm(TencentMapActivity map) {
        // tv_right is the confirm button; callers read its outcome from isFinishing, toasts and
        // the result intent.
        map.findViewById(R.id.tv_right).performClick();
    }

    @Test
    public void aPlaceOutOfRangeIsRefusedAndATappedPlaceKeepsTheList() {
        TencentMapActivity map = open(39.9088, 116.3974, true, 500);
        String outOfRange = "当前选择的商户地址超出现场进件距离限制(500米)";
        // With the 500 m limit, tapping a row about 840 m away gives the out-of-range toast.
        View palace = GtLocationModuleTest.row(map, 1); // 故宫博物院, about 840 m away
        palace.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(outOfRange, ShadowToast.getTextOfLatestToast());
        // a refresh around the palace would list 2 places; the tapped one stays chosen among the 3
        RecyclerView list = map.findViewById(R.id.rv_list);
        // The list still holds the 3 places around the start point, with the tapped row marked by
        // a visible ivChoose; it is not reloaded around the tapped place.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, GtLocationModuleTest.row(map, 1).findViewById(R.id.ivChoose).getVisibility());
        // Confirm repeats the refusal while the chosen place is out of range, and the picker stays
        // open.
        confirm(map);
        assertEquals(outOfRange, ShadowToast.getTextOfLatestToast());
        assertFalse(map.isFinishing());

        GtLocationModuleTest.row(map, 0).performClick(); // 天安门, at the origin
        ShadowLooper.idleMainLooper();
        confirm(map);
        // The place at the origin is within range, so confirm finishes and returns its address and
        // latitude 39.9087.
        assertTrue(map.isFinishing());
        Intent result = shadowOf(map).getResultIntent();
        assertEquals("北京市东城区东长安街", result.getStringExtra("addressString"));
        assertEquals(39.9087, result.getDoubleExtra("latitude", 0), 1e-9);

        // after the tap's move, a move refreshes the list again
        ShadowToast.reset();
        // ivReSet moves the camera. The tap's own move has already been handled, so this move
        // reloads the list, and row 0 loses its chosen mark.
        map.findViewById(R.id.ivReSet).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(View.INVISIBLE, GtLocationModuleTest.row(map, 0).findViewById(R.id.ivChoose).getVisibility());
    }

    @Test
    public void searchBeforeTheFirstMoveAndAFailedLookupAfterAMove() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TencentMapActivity.class)
                .putExtra("latitude", 39.9088).putExtra("longitude", 116.3974).putExtra("needLimitedRange", false);
        // Only create() runs, so the map has not moved when search is clicked; the search intent
        // still carries the start latitude from the extras.
        TencentMapActivity map = Robolectric.buildActivity(TencentMapActivity.class, intent).create().get();
        map.findViewById(R.id.llSearch).performClick();
        assertEquals(39.9088, shadowOf(map).getNextStartedActivity().getDoubleExtra("latitude", 0), 1e-9);
        ShadowLooper.idleMainLooper();
        // the map moves out to sea, where no address is found: the old one is not kept
        ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.fragment_map))
                .getMap().moveCamera(CameraUpdateFactory.newLatLng(new LatLng(0, 0)));
        ShadowLooper.idleMainLooper();
        confirm(map);
        assertEquals("尚未获取到GPS数据，请稍后重试", ShadowToast.getTextOfLatestToast());
        assertFalse(map.isFinishing());
    }

    @Test
    public void confirmWithoutAnAddressStaysAndAnEmptyDistrictIsNamed() {
        TencentMapActivity sea = open(0, 0, false, 0);
        // At 0,0 the first lookup fails and a toast asks for another place; confirm afterwards
        // gives the no-data toast and the picker stays open.
        assertEquals("GPS数据获取失败，请重新选择地点", ShadowToast.getTextOfLatestToast());
        confirm(sea);
        assertEquals("尚未获取到GPS数据，请稍后重试", ShadowToast.getTextOfLatestToast());
        assertFalse(sea.isFinishing());

        // No limit and range 0. The lookup here has an empty district, which the result names "无",
        // while city and cityCode pass through unchanged.
        TencentMapActivity dongguan = open(23.0210, 113.7520, false, 0);
        confirm(dongguan);
        Intent result = shadowOf(dongguan).getResultIntent();
        assertEquals("东莞市", result.getStringExtra("city"));
        assertEquals("无", result.getStringExtra("district"));
        assertEquals("441900", result.getStringExtra("cityCode"));
    }
}
