/*
 * Shows a full-screen pager of three guide images; tapping any image moves to the next page, and a
 * tap on the last page finishes the activity. Finishing sends a user who is not logged in on to
 * FirstEnterActivity.
 */
package com.seldario.small;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.seldario.base.BaseActivity;
import com.seldario.small.data.User;
import com.squareup.picasso.Picasso;

public class GuideActivity extends BaseActivity implements View.OnClickListener {
    private int[] image = {R.drawable.guide1, R.drawable.guide2, R.drawable.guide3};
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewPager = new ViewPager(this);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return image.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the ImageView itself as the page key, so the match is by
                // identity.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView view = new ImageView(GuideActivity.this);
                view.setScaleType(ImageView.ScaleType.FIT_XY);
                view.setOnClickListener(GuideActivity.this);
                container.addView(view);
                // Picasso loads the drawable into the view asynchronously, after the view has been
                // added to the pager.
                Picasso.with(GuideActivity.this).load(image[position]).into(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

        });
        viewPager.setBackgroundResource(R.color.colorPrimary);
        setContentView(viewPager);
    }

    @Override
    public void onClick(View v) {
        int position = viewPager.getCurrentItem();
        // For example, a tap on the last page (index 2) gives 3, which equals image.length, so the
        // activity finishes.
        position++;
        if (position < image.length) {
            viewPager.setCurrentItem(position);
        } else {
            finish();
        }
    }

    @Override
    public void finish() {
        // The isFinishing guard stops a repeated finish call from launching FirstEnterActivity a
        // second time.
        if (!isFinishing() && !User.isLogin()) {
            gotoActivity(FirstEnterActivity.class);
        }
        super.finish();
    }
}
