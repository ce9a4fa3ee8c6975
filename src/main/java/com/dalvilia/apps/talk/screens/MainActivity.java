package com.dalvilia.apps.talk.screens;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvilia.apps.talk.R;
import com.dalvilia.apps.talk.events.Models;
import com.dalvilia.apps.talk.events.TextValue;
import com.dalvilia.apps.talk.message.MessageDao;
import com.dalvilia.apps.talk.receiver.NotificationReceiver;
import com.dalvilia.apps.talk.services.alarm.AlarmService;
import com.dalvilia.apps.talk.services.authentication.AccountHelper;
import com.dalvilia.apps.talk.settings.AppConstants;
import com.dalvilia.apps.talk.settings.ConfigKeys;
import com.dalvilia.apps.talk.settings.PreferenceStore;
import com.dalvilia.apps.talk.storage.TalkRepository;
import com.dalvilia.apps.talk.ui.AvatarCache;
import com.dalvilia.apps.talk.ui.drawer.MenuAdapter;
import com.dalvilia.apps.talk.ui.drawer.DrawerItem;

import java.util.ArrayList;

import de.greenrobot.event.EventBus;

/**
 * The start screen: a left drawer with the screens the profile enables, a right drawer with the
 * contacts of the current screen, and the chosen screen's fragment in between.
 */
public final class MainActivity extends Activity {
    // The screens a drawer position can open
    private static final int SCREEN_PTT = 0;
    private static final int SCREEN_MESSAGES = 1;
    private static final int SCREEN_MAN_DOWN = 2;
    private static final int SCREEN_LOGS = 3;
    private static final int SCREEN_SETTINGS = 4;

    DrawerLayout drawerLayout;
    CharSequence title;
    MessageDao messageDatabase;
    private DrawerToggle drawerToggle;
    private View leftDrawer;
    private ListView menuList;
    private ListView rightList;
    private TextView userName;
    private TextView entityDescription;
    private MenuAdapter menuAdapter;
    private final ArrayList<DrawerItem> menuItems = new ArrayList<DrawerItem>();
    /**
     * The screen of each drawer position.
     */
    private final ArrayList<Integer> menuScreens = new ArrayList<Integer>();
    private DrawerItem messagesItem;
    private DrawerItem logsItem;
    private VibrationReceiver vibrationReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceStore.INSTANCE.init(this);
        AvatarCache.instance.init(getApplicationContext());
        setContentView(R.layout.main);
        title = getTitle();
        // Opened here and closed only in onDestroy; event handlers read it while the activity
        // lives.
        messageDatabase = new MessageDao(this);
        // One receiver instance, so onPause unregisters the same object onResume registered.
        vibrationReceiver = new VibrationReceiver(this);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        leftDrawer = findViewById(R.id.left_drawer);
        menuList = (ListView) findViewById(R.id.menu_list);
        rightList = (ListView) findViewById(R.id.right_drawer);
        userName = (TextView) findViewById(R.id.user_name);
        entityDescription = (TextView) findViewById(R.id.entity_desc);
        findViewById(R.id.exit_bt).setOnClickListener(new ExitClickListener(this));

        menuAdapter = new MenuAdapter(this, menuItems);
        menuList.setAdapter(menuAdapter);
        menuList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        menuList.setOnItemClickListener(new ItemClickListener(this));

        drawerToggle = new DrawerToggle(this, this, drawerLayout);
        drawerLayout.setDrawerListener(drawerToggle);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);

        // Runs before the account check, so it happens even when sign-in follows.
        AlarmService.scheduleAlarm(this);

        // Without an account the user is sent to the sign-in screen; a new account restarts this
        // activity through AddAccountCallback.
        Account account = AccountHelper.getAccount(this);
        // An empty stored username counts as signed out, even with an account present.
        if (account == null || PreferenceStore.INSTANCE.getUsername().length() == 0) {
            addAccount();
            return;
        }
        TalkRepository.instance.connect(account.name, AccountHelper.getAccountPassword(this));
        updateUserProfile();
        // A recreated activity keeps its restored fragment, so the start screen is chosen only on
        // first creation.
        if (savedInstanceState == null) {
            selectStartScreen(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Empty menuScreens means onCreate went to sign-in and built no drawer, so there is
        // nothing to select.
        if (!menuScreens.isEmpty()) {
            selectStartScreen(intent);
        }
    }

    /**
     * Opens Man Down when the intent asks for it (and the profile has it), otherwise keeps the
     * current screen, or opens the first one when there is none yet.
     */
    private void selectStartScreen(Intent intent) {
        // -1 when the profile lacks Man Down; the request then falls back to the usual choice.
        int manDown = menuScreens.indexOf(SCREEN_MAN_DOWN);
        if (AppConstants.INTENT_MANDOWN_KEY.equals(intent.getStringExtra(AppConstants.NOTIFICATION_KEY))
                && manDown >= 0) {
            selectDrawerItem(manDown);
        } else if (getFragmentManager().findFragmentById(R.id.content_frame) == null) {
            selectDrawerItem(0);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Done after onCreate's state restore, so the toggle matches whether the drawer is open.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home icon opens and closes the left drawer.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Above NotificationReceiver's priority, so while this screen is in front a new message
        // only vibrates instead of posting a notification.
        IntentFilter filter = new IntentFilter(NotificationReceiver.ACTION);
        filter.setPriority(10);
        registerReceiver(vibrationReceiver, filter);
        // Registered only while resumed, so events posted while paused do not reach this activity.
        EventBus.getDefault().register(this);
        // Skipped when signed out, since there is no profile to show yet.
        if (PreferenceStore.INSTANCE.getUsername().length() != 0) {
            updateUserProfile();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with onResume's registration; unregistering a receiver that is not registered
        // would throw.
        unregisterReceiver(vibrationReceiver);
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closed only here, so the database stays open across pause and resume.
        messageDatabase.helper.close();
    }

    /**
     * The profile or the contacts changed on the server.
     */
    public final void onEvent(Models event) {
        // onEvent runs on the thread that posted, so the drawer is changed on the UI thread.
        runOnUiThread(new MenuUpdateRunnable(this));
    }

    /**
     * A message arrived or was read.
     */
    public final void onEvent(TextValue event) {
        // Same thread hop as for Models.
        runOnUiThread(new ReloadRunnable(this));
    }

    @Override
    public void setTitle(CharSequence title) {
        this.title = title;
        super.setTitle(title);
        // Set on the action bar as well, since DrawerToggle set it there explicitly.
        getActionBar().setTitle(title);
    }

    /**
     * Shows the screen of a drawer position, dropping any conversation left on the back stack.
     */
    final void selectDrawerItem(int position) {
        Fragment fragment;
        // Throws for a position not in menuScreens; Messages is always listed, so position 0
        // exists once the drawer is built.
        switch (menuScreens.get(position)) {
            case SCREEN_PTT:
                fragment = new PttFragment();
                break;
            case SCREEN_MESSAGES:
                fragment = new MessagesFragment();
                break;
            case SCREEN_MAN_DOWN:
                fragment = new ManDownFragment();
                break;
            case SCREEN_LOGS:
                fragment = new LogsFragment();
                break;
            // Settings, and any unknown screen number, land here.
            default:
                fragment = new SettingsFragment();
                break;
        }
        FragmentManager fragmentManager = getFragmentManager();
        // Popping everything first, so Back does not return to a conversation of the old screen.
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();
        // Checked by position, which matches menuItems since both lists grow together.
        menuList.setItemChecked(position, true);
        drawerLayout.closeDrawer(leftDrawer);
    }

    /**
     * Starts the sign-in of a new account.
     */
    final void addAccount() {
        AccountManager.get(this).addAccount("com.dalvilia.talk", null, null, null, this,
                new AddAccountCallback(this), null);
    }

    /**
     * Rebuilds the drawer from the stored profile: the header, the entries the profile enables and
     * their unread badges.
     */
    final void updateUserProfile() {
        userName.setText(PreferenceStore.INSTANCE.getName());
        entityDescription.setText(PreferenceStore.INSTANCE.preferences.getString(ConfigKeys.entityDescriptionKey, ""));

        // Both lists are cleared and rebuilt together, so a position always names the same screen
        // in each.
        menuItems.clear();
        menuScreens.clear();
        if (PreferenceStore.INSTANCE.preferences.getBoolean(ConfigKeys.pttEnabledKey, false)) {
            addMenuItem(SCREEN_PTT, new DrawerItem(getString(R.string.ptt), R.drawable.ic_ptt_ico_menu));
        }
        // Messages, Logs and Settings are always listed; PTT and Man Down only when enabled.
        // Example: with neither, Messages is position 0 and Settings 2.
        messagesItem = new DrawerItem(getString(R.string.messages), R.drawable.chat_b1);
        addMenuItem(SCREEN_MESSAGES, messagesItem);
        if (PreferenceStore.INSTANCE.preferences.getBoolean(ConfigKeys.mdEnabledKey, false)) {
            addMenuItem(SCREEN_MAN_DOWN, new DrawerItem(getString(R.string.man_down), R.drawable.ic_mandown));
        }
        logsItem = new DrawerItem(getString(R.string.ptt_logs), R.drawable.ic_audio);
        addMenuItem(SCREEN_LOGS, logsItem);
        addMenuItem(SCREEN_SETTINGS, new DrawerItem(getString(R.string.settings), R.drawable.ic_menu_settings));

        // Badges are set after the items exist, since showBadge writes into messagesItem and
        // logsItem.
        updateMessageBadge(messageDatabase.countUnreadNonTalk());
        updateChatBadge(messageDatabase.countUnreadTalk());
    }

    private void addMenuItem(int screen, DrawerItem item) {
        menuScreens.add(screen);
        menuItems.add(item);
    }

    /**
     * Unread text messages, shown on the Messages entry.
     */
    final void updateMessageBadge(int count) {
        showBadge(messagesItem, count);
    }

    /**
     * Unread voice messages, shown on the PTT logs entry.
     */
    final void updateChatBadge(int count) {
        showBadge(logsItem, count);
    }

    private void showBadge(DrawerItem item, int count) {
        // Null until updateUserProfile has run, as when onCreate went to sign-in.
        if (item == null) {
            return;
        }
        item.showCounter = count > 0;
        // Text is set even for zero; showCounter alone hides it.
        item.counterText = String.valueOf(count);
        menuAdapter.notifyDataSetChanged();
    }

    /**
     * Puts the contacts of the current screen in the right drawer and returns its list, for the
     * caller's click listener.
     */
    final ListView setRightMenuAdapter(ListAdapter adapter) {
        rightList.setAdapter(adapter);
        return rightList;
    }

    final void toggleRightMenu() {
        if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            drawerLayout.closeDrawer(Gravity.RIGHT);
        } else {
            drawerLayout.openDrawer(Gravity.RIGHT);
        }
    }

    final void openRightMenu() {
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    final void hideKeyboard() {
        // Without a focused view there is no window to hide the keyboard from.
        View focus = getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }
}
