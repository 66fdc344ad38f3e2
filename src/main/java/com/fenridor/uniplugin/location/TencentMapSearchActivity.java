/*
 * Keyword search screen that TencentMapActivity opens. It reads a region name and a centre
 * coordinate from the intent, asks Tencent's suggestion service for matches to the typed keyword
 * near that point, and lists up to 20 results. Tapping a result returns it under the
 * "MapPointBean" extra with RESULT_OK and finishes, while back finishes with no result. Searches
 * start from the keyboard's search action or the search icon; both call onSearchClick, which hides
 * the keyboard first.
 */
package com.fenridor.uniplugin.location;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tencent.lbssearch.TencentSearch;
import com.tencent.lbssearch.httpresponse.HttpResponseListener;
import com.tencent.lbssearch.object.param.SuggestionParam;
import com.tencent.lbssearch.object.result.SuggestionResultObject;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class TencentMapSearchActivity extends AppCompatActivity {

    RecyclerView rvList;
    private String region;
    View topView;
    private TencentSearch mTencentSearch;
    private LatLng currentLatLng;
    private final List<MapPointBean> dataSetPoint = new ArrayList<>();
    private MapSearchAdapter adapter;
    EditText etSearch;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.setTranslucentStatus(this);
        StatusBarUtil.setStatusBarDarkTheme(this, true);
        setContentView(R.layout.activity_tencent_map_search);
        rvList = findViewById(R.id.rv_list);
        topView = findViewById(R.id.view_top);
        etSearch = findViewById(R.id.etSearch);
        initlocal();
        initListener();
        new Handler().postDelayed(() -> {
            ViewGroup.LayoutParams layoutParams = topView.getLayoutParams();
            layoutParams.height = getStatusBarHeight();
            Log.i(">>>>>>>>>>>>>>>>", layoutParams.height + "");
            topView.setLayoutParams(layoutParams);
        }, 200);
    }

    private void initlocal() {
        if (getIntent() == null) return;
        Intent intent = getIntent();
        region = intent.getStringExtra("region");
        // A missing or empty region falls back to a fixed region name.
        if (TextUtils.isEmpty(region)) region = "北京市";
        double latitude = intent.getDoubleExtra("latitude", 0);
        double longitude = intent.getDoubleExtra("longitude", 0);
        // Missing coordinates become 0,0, which is still sent as the location bias.
        currentLatLng = new LatLng(latitude, longitude);
        mTencentSearch = new TencentSearch(this);
        rvList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        adapter = new MapSearchAdapter(dataSetPoint, new MapSearchAdapter.OnItemClick() {
            @Override
            public void onItemClick(@NonNull MapPointBean mapPointBean) {
                Intent intent = new Intent();
                // This key must match the one TencentMapActivity.onActivityResult reads.
                intent.putExtra("MapPointBean", mapPointBean);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        rvList.setAdapter(adapter);

        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the search action is consumed; other actions return false and keep their
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    onSearchClick();// 执行搜索方法
                    return true;
                }
                return false;
            }
        });
        // Focuses the field and opens the keyboard shortly after the screen starts.
        etSearch.postDelayed(() -> showSoftInput(etSearch, 0), 500);
    }

    private void onSearchClick() {

        // The keyboard is hidden before the request, whatever its outcome.
        hideSoftInput(this);

        // An empty keyword is still sent to the service.
        String searchKey = etSearch.getText().toString();


        SuggestionParam suggestionParam = new SuggestionParam();
        suggestionParam.location(currentLatLng);
        suggestionParam.keyword(searchKey);
        suggestionParam.region(region);
        suggestionParam.regionFix(false);
        suggestionParam.pageSize(20);
        suggestionParam.pageIndex(1);

        // mTencentSearch is null only when initlocal returned early for a missing intent.
        if (mTencentSearch == null) {
            return;
        }
        mTencentSearch.suggestion(suggestionParam, new HttpResponseListener<SuggestionResultObject>() {
            @Override
            public void onFailure(int statusCode, String message, Throwable throwable) {
                // The "" + turns a null message into the text "null" rather than passing null.
                toast("" + message);
                dataSetPoint.clear();
                adapter.clearCurrentChooseId();
            }

            @Override
            public void onSuccess(int statusCode, SuggestionResultObject result) {
                // The list is cleared before the null checks, so a null or empty result leaves an
                // empty list.
                dataSetPoint.clear();
                adapter.clearCurrentChooseId();
                if (result == null) return;
                if (result.data == null || result.data.isEmpty()) return;

                for (SuggestionResultObject.SuggestionData data : result.data) {
                    dataSetPoint.add(new MapPointBean(data));
                }
                adapter.notifyDataSetChanged();
            }
        });

    }


    private void initListener() {
        findViewById(R.id.iv_back).setOnClickListener(view -> finish());
        findViewById(R.id.ivSearch).setOnClickListener(view -> {
            onSearchClick();
        });

    }

    private void showSoftInput(@NonNull View view, int flags) {
        final Context context = view.getContext();
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) return;
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        // If the input method reports that the keyboard was or stayed hidden, toggleSoftInput
        // tries once more.
        imm.showSoftInput(view, flags, new ResultReceiver(new Handler()) {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                if (resultCode == InputMethodManager.RESULT_UNCHANGED_HIDDEN || resultCode == InputMethodManager.RESULT_HIDDEN) {
                    toggleSoftInput();
                }
            }
        });
        // This forced show is issued right away, separately from the receiver's retry.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    private void toggleSoftInput() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        // Toggling with zero flags flips whatever visibility the keyboard currently has.
        imm.toggleSoftInput(0, 0);
    }

    public void toast(String toastString) {
        Toast.makeText(this, toastString, Toast.LENGTH_SHORT).show();
    }

    private int getStatusBarHeight() {
        Resources system = Resources.getSystem();
        int resourceId = system.getIdentifier("status_bar_height", "dimen", "android");
        return system.getDimensionPixelSize(resourceId);
    }

    private void hideSoftInput(@NonNull View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) return;
        imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
    }

    /**
     * Hiding needs a window token. When nothing has focus, a zero-size EditText tagged
     * keyboardTagView is reused or added to the decor view, so repeated calls add at most one.
     */
    private void hideSoftInput(@NonNull Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            Window window = activity.getWindow();
            View decorView = window.getDecorView();
            view = decorView.findViewWithTag("keyboardTagView");
            if (view == null) {
                view = new EditText(activity);
                view.setTag("keyboardTagView");
                ((ViewGroup) decorView).addView(view, 0, 0);
            }
            view.requestFocus();
        }
        hideSoftInput(view);
    }
}
