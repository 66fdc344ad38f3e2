/*
 * Shows a start button and a help picture: a tap on start goes straight to the TipCallback, and a
 * tap on help opens a dialog whose ViewPager has one page per entry of LiveFragment.TIPS. The
 * dialog's tip text and its row of dots follow the selected page through one page-change listener.
 */
package com.dalvavex.sdk.live.widget.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dalvavex.sdk.live.widget.R;

/**
 * The page before the check: a start button, and a picture that opens a guide to the actions.
 */
public class TipFragment extends Fragment {

  public interface TipCallback {
    void onStartClicked();
  }

  /**
   * Set only through newInstance and kept in a field, not in the arguments.
   */
  private TipCallback callback;

  public static TipFragment newInstance(TipCallback callback) {
    TipFragment fragment = new TipFragment();
    fragment.callback = callback;
    return fragment;
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.jy_tip_fragment, container, false);
    view.findViewById(R.id.btn_start).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        callback.onStartClicked();
      }
    });
    view.findViewById(R.id.img_help).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showHelp();
      }
    });
    return view;
  }

  /** One page per action: its first picture and its tip, with a dot for each page. */
  private void showHelp() {
    final Dialog dialog = new Dialog(requireContext());
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.jy_help_dialog);
    // A transparent window background leaves only the layout's own drawing visible.
    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    final TextView tvHelp = dialog.findViewById(R.id.tv_help);
    final LinearLayout dots = dialog.findViewById(R.id.ll_container);
    // TIPS sets the page count, so PICTURES needs at least as many rows.
    final int count = LiveFragment.TIPS.length;
    for (int i = 0; i < count; i++) {
      // The dots start empty; onPageSelected gives them their images.
      dots.addView(new ImageView(requireContext()));
    }
    ViewPager pager = dialog.findViewById(R.id.vp_guide);
    pager.setAdapter(new PagerAdapter() {
      @Override
      public int getCount() {
        return count;
      }

      @Override
      public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the ImageView itself as the page's key, so identity is the test.
        return view == object;
      }

      @NonNull
      @Override
      public Object instantiateItem(@NonNull ViewGroup container, int position) {
        ImageView image = new ImageView(container.getContext());
        // Each page shows the first picture of that action's pair.
        image.setImageResource(LiveFragment.PICTURES[position][0]);
        container.addView(image);
        return image;
      }

      @Override
      public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Removes the page ViewPager has let go of, the same view instantiateItem added.
        container.removeView((View) object);
      }
    });
    ViewPager.SimpleOnPageChangeListener listener = new ViewPager.SimpleOnPageChangeListener() {
      @Override
      public void onPageSelected(int position) {
        tvHelp.setText(LiveFragment.TIPS[position]);
        // Example: on page 2, dot 2 gets jy_point_yes and dots 0, 1 and 3 get jy_point_not.
        for (int i = 0; i < count; i++) {
          ((ImageView) dots.getChildAt(i)).setImageResource(i == position ? R.mipmap.jy_point_yes : R.mipmap.jy_point_not);
        }
      }
    };
    pager.addOnPageChangeListener(listener);
    // Called by hand so page 0's tip and dot are set before any swipe.
    listener.onPageSelected(0);
    dialog.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
      }
    });
    dialog.show();
  }
}
