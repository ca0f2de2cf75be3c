/*
 * Hosts four main pages in a ViewPager that can't be swiped and is driven by a navigation drawer.
 * It sends the user to the guide on first launch, or to FirstEnterActivity when not logged in.
 * Login state is checked again on each start, which hides the logged-in menu items and leaves the
 * user page after a logout. An item chosen while logged out is selected again after sign-in,
 * through reEnterID in onRestart. The activity also switches between the simulated and real server
 * environments, stored as a preference, and shows a card-binding tip at most once per instance.
 */
package com.seldario.small;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.seldario.small.data.DataRequester;
import com.seldario.small.data.User;
import com.seldario.small.view.ViewPost;
import com.pgyersdk.update.PgyUpdateManager;

public class MainActivity extends SecureActivity
        implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener {
    /**
     * First-launch flag in the default SharedPreferences, read and cleared by isFirstEnter.
     */
    public static final String KEY_FIRST_ENTER = "com.seldario.small.FIRST_ENTER0.0.18";
    private static final String EXTRA_LOGIN = "com.seldario.small.EXTRA_LOGIN";
    private static final String EXTRA_EXIT = "com.seldario.small.EXTRA_EXIT";
    private SecureFragment secureFragment;
    private RankingListFragment rankingListFragment;
    private MainFragment mainFragment;
    private UserFragment userFragment;
    private NavigationView navigationView;
    private ViewPager viewPager;
    private DrawerLayout drawer;
    /**
     * The drawer item whose page is showing; NextRunnable restores the check to it when a tap did
     * not change the page.
     */
    private int lastChecdedMenu = R.id.nav_1;
    /**
     * -1 means nothing is pending; any other value is the menu item to select again after
     * returning from sign-in.
     */
    private int reEnterID = -1;
    private OneShoot oneShoot = new OneShoot();

    /**
     * Started from the application context, so FLAG_ACTIVITY_NEW_TASK is required; CLEAR_TOP
     * clears any activities above an existing MainActivity in its task.
     */
    public static void toMain(boolean login) {
        Intent intent = new Intent(IApplication.getContext(), MainActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(EXTRA_LOGIN, login);
        intent.putExtra(EXTRA_EXIT, false);
        IApplication.getContext().startActivity(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A missing login extra counts as true; after a logout, recreate reruns onCreate, which
        // sends the user to FirstEnterActivity.
        if (intent.getBooleanExtra(EXTRA_LOGIN, true) && !User.isLogin()) {
            recreate();
        } else if (intent.getBooleanExtra(EXTRA_EXIT, false)) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The guide or entry screen opens on top while this activity still builds its layout
        // underneath, so the layout is ready when the user comes back.
        if (isFirstEnter()) {
            gotoActivity(GuideActivity.class);
        } else if (!User.isLogin()) {
            gotoActivity(FirstEnterActivity.class);
        }
        setContentView(R.layout.activity_main);
        initAppBar();
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        rankingListFragment = new RankingListFragment();
        mainFragment = new MainFragment();
        secureFragment = new SecureFragment();
        userFragment = new UserFragment();
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // A limit of four covers all three pages that are not showing, so no page fragment is torn
        // down when switching.
        viewPager.setOffscreenPageLimit(4);
        // consume touches so pages can only be changed from the navigation menu
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        viewPager.setAdapter(new FragmentAdapter(getSupportFragmentManager(),
                new Fragment[]{mainFragment, rankingListFragment, secureFragment, userFragment}));
        PgyUpdateManager.register(this);
        startService(new Intent(this, DataService.class));
    }

    /**
     * Returns true only on the first call for this key, because it writes false straight away; the
     * guide therefore shows once.
     */
    private boolean isFirstEnter() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean result = preferences.getBoolean(KEY_FIRST_ENTER, true);
        if (result) {
            preferences.edit().putBoolean(KEY_FIRST_ENTER, false).apply();
        }
        return result;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Runs when coming back after nav_4 sent the user to SigninActivity; if sign-in succeeded,
        // the user page is shown and the check is synced. If the user is still logged out,
        // reEnterID is kept and tried again on the next restart.
        if (reEnterID != -1 && User.isLogin()) {
            onNavigationItemSelected(navigationView.getMenu().findItem(reEnterID));
            navigationView.post(new NextRunnable());
            reEnterID = -1;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so a logout made on another screen shows up when returning here.
        closeUserFragmentIfNeeded();
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkOneShoot();
    }

    private void checkOneShoot() {
        // OneShoot makes this fire at most once per activity instance, on the first resume where
        // the user is logged in, the card info has arrived and simulation is off.
        if (oneShoot.checkBindedCard && User.isLogin() && User.bindedCard != null && !inSimulation()) {
            oneShoot.checkBindedCard = false;
            // Posted for the next animation frame; the runnable checks the conditions again
            // because they may change before it runs.
            ViewPost.postOnAnimation(viewPager, new CheckBindedCardRunnable());
        }
    }

    private void closeUserFragmentIfNeeded() {
        // After a logout, the user page is left and the real environment is restored through
        // setEnv(false).
        if (!User.isLogin() && userFragment.isVisible()) {
            navigationView.setCheckedItem(R.id.nav_1);
            showMain();
            setEnv(false);
        }
        resetNavMenu();
    }

    private void resetNavMenu() {
        boolean login = User.isLogin();
        // The group_other items and the header name are shown only when logged in.
        navigationView.getMenu().setGroupVisible(R.id.group_other, login);
        TextView navHeaderTitle = (TextView) navigationView.getHeaderView(0).findViewById(R.id.nav_header_title);
        navHeaderTitle.setVisibility(login ? View.VISIBLE : View.GONE);
        boolean simu = PreferenceData.getInstance().getBoolean("com.seldario.small.ENVIRONMENT_SIMULATION", false);
        navigationView.getMenu().findItem(R.id.nav_7).setTitle(!simu ? "切换模拟账户" : "切换真实账户");
        if (login) {
            navHeaderTitle.setText(User.getName());
            navHeaderTitle.setOnClickListener(this);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the drawer, then returns from any other page to the main page, and
        // leaves the activity only from the main page.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (viewPager.getCurrentItem() != 0) {
            navigationView.setCheckedItem(R.id.nav_1);
            showMain();
        } else {
            super.onBackPressed();
            IApplication.lastInteractionTime = 0;
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.nav_1) {
            showMain();
            lastChecdedMenu = id;
        } else if (id == R.id.nav_2) {
            showRank();
            lastChecdedMenu = id;
        } else if (id == R.id.nav_3) {
            showSecure();
            lastChecdedMenu = id;
        } else if (id == R.id.nav_4) {
            // When logged out, sign-in opens; the posted NextRunnable moves the check back to the
            // page still showing, and the id is kept for onRestart.
            if (User.isLogin()) {
                showUserinfo();
                lastChecdedMenu = id;
            } else {
                gotoActivity(SigninActivity.class);
                navigationView.post(new NextRunnable());
                reEnterID = id;
            }
        } else if (id == R.id.nav_7) {
            // nav_7 and logout open dialogs and change neither the page nor lastChecdedMenu.
            new EnvSwitchFragment().show(getSupportFragmentManager(), "switch_env");
        } else if (id == R.id.nav_logout) {
            new SignOutFragment().show(getSupportFragmentManager(), "sign_out");
        }
        drawer.closeDrawers();
        // Returning true marks the tapped item as checked; a posted NextRunnable can override that
        // afterwards.
        return true;
    }

    /**
     * Flips the stored flag, then toMain(true) brings the main screen to the front again.
     */
    public void toggleEnv() {
        setEnv(!PreferenceData.getInstance().getBoolean("com.seldario.small.ENVIRONMENT_SIMULATION", false));
        showToast("切换成功");
        toMain(true);
    }

    private void setEnv(boolean simu) {
        navigationView.getMenu().findItem(R.id.nav_7).setTitle(!simu ? "切换虚拟账户" : "切换真实账户");
        // commit writes synchronously, so the new flag is stored before the server is switched and
        // toMain runs.
        PreferenceData.getInstance().edit().putBoolean("com.seldario.small.ENVIRONMENT_SIMULATION", simu).commit();
        DataRequester.getInstance().changeServer(simu);
        updateEnvTitle();
    }

    private void showMain() {
        // Records nav_1 here because back and logout reach this method without going through
        // onNavigationItemSelected.
        lastChecdedMenu = R.id.nav_1;
        viewPager.setCurrentItem(0, false);
    }

    private void showRank() {
        viewPager.setCurrentItem(1, false);
    }

    private void showSecure() {
        viewPager.setCurrentItem(2, false);
    }

    private void showUserinfo() {
        viewPager.setCurrentItem(3, false);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.nav_header_title == id) {
            gotoActivity(AccountActivity.class);
        }
    }

    /**
     * Selects an item from code: it sets the check, then runs the same handler as a tap in the
     * drawer.
     */
    public void checkMenu(int id) {
        navigationView.setCheckedItem(id);
        onNavigationItemSelected(navigationView.getMenu().findItem(id));
    }

    private static class OneShoot {
        private boolean checkBindedCard = true;
    }

    private class CheckBindedCardRunnable implements Runnable {
        @Override
        public void run() {
            // The tip shows only when the cached card info says no card is bound.
            if (!isFinishing() && User.isLogin() &&
                    User.bindedCard != null && !User.isCardBinded()) {
                new BindeCardTipFragment().show(getSupportFragmentManager(), "bind_tip");
            }
        }
    }

    /**
     * Serves the fixed fragment instances from the array; getItem returns the same object on each
     * call.
     */
    private static class FragmentAdapter extends FragmentPagerAdapter {
        private Fragment[] fragments;

        public FragmentAdapter(FragmentManager fm, Fragment[] fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments[position];
        }

        @Override
        public int getCount() {
            return fragments.length;
        }
    }

    private class NextRunnable implements Runnable {
        @Override
        public void run() {
            navigationView.setCheckedItem(lastChecdedMenu);
        }
    }

}
