package com.dalvilia.apps.talk.screens;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvilia.apps.talk.R;
import com.dalvilia.apps.talk.settings.AppConstants;
import com.dalvilia.apps.talk.settings.PreferenceStore;
import com.dalvilia.apps.talk.client.ClientDao;
import com.dalvilia.apps.talk.group.GroupDao;
import com.dalvilia.apps.talk.domain.Client;
import com.dalvilia.apps.talk.domain.Group;
import com.dalvilia.apps.talk.events.Models;
import com.dalvilia.apps.talk.events.Presence;
import com.dalvilia.apps.talk.events.ptt.Ticket;
import com.dalvilia.apps.talk.messages.PTTControl;
import com.dalvilia.apps.talk.messages.Status;
import com.dalvilia.apps.talk.messages.VoiceMessage;
import com.dalvilia.apps.talk.services.ptt.PTTService;
import com.dalvilia.apps.talk.services.ptt.PttState;
import com.dalvilia.apps.talk.ui.AvatarCache;
import com.dalvilia.apps.talk.ui.groups.GroupAdapter;
import com.dalvilia.apps.talk.ui.groups.GroupItem;
import com.dalvilia.apps.talk.ui.plugins.RoundedImageView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Push-to-talk screen that shows the service state and the selected channel, and lists groups and
 * clients in the right menu. The service state is off, loading, or active, and active is either
 * idle, receiving or personal. Display code reads the shared PttState.INSTANCE fields (running,
 * personal, receiving, channel, sender, destination), and showContact writes channel. onResume
 * opens the stores, starts or stops PTTService from the saved preference, loads contacts when the
 * service runs, and then registers for events. Most handlers pass each event to a runnable on the
 * UI thread.
 */
public final class PttFragment extends Fragment {

	/**
	 * Created once per fragment instance in the constructor, on the notification stream at maximum
	 * volume.
	 */
	ToneGenerator toneGenerator;
	private ImageButton statusButton;
	private ImageView infoIcon;
	private TextView infoMessage;
	ClientDao clientStore;
	private ProgressBar loadingBar;
	private ImageButton signalButton;
	/**
	 * Groups first, then other clients in the order getClientsByOnline returns them.
	 * showContactById searches this list.
	 */
	ArrayList<GroupItem> contacts;
	private TextView channelDesc;
	TextView channelName;
	private RoundedImageView channelImage;
	/**
	 * Read in onResume for the saved PTT service on/off flag.
	 */
	SharedPreferences preferences;
	GroupDao groupStore;
	/**
	 * Created during field initialisation with this fragment and attached to the PTT and signal
	 * buttons in onCreateView.
	 */
	protected PttTouchListener pttTouchListener = new PttTouchListener(this);
	protected SignalTouchListener signalTouchListener = new SignalTouchListener(
			this);
	ImageButton pttButton;
	private ImageView topBar;
	private ImageButton channelImageCircle;
	private ImageView statusImage;
	ImageView noAudioIcon;
	
	public PttFragment() {
		toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
	}

	final void showPttOn() {
		pttButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.ptt_bt_in_on));

	}

	final void showPttTrying() {
		pttButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.ptt_bt_in_try));

	}

	/**
	 * Fills the channel header from one list item. A null photo falls back to the profile image.
	 * Groups (hidden) hide the status dot, and clients show an online or offline dot. Writing note
	 * into PttState.channel lets the next loadContacts select the same channel again.
	 */
	final void showContact(GroupItem contact) {
		channelName.setText(contact.name);
		channelDesc.setText(contact.description);
		if(contact.photo!=null)
		{
			channelImage.setImageDrawable(contact.photo);
		}
		else
		{
			channelImage.setImageResource(R.drawable.profile);
		}
		if(contact.hidden==true)
		{
			statusImage.setVisibility(View.GONE);
		}
		else
		{
			statusImage.setVisibility(View.VISIBLE);
			statusImage.setBackgroundResource(contact.online? R.drawable.circle_bt_on_normal : R.drawable.circle_bt_off);

		}
		PttState.INSTANCE.channel=contact.note;

	}
	/**
	 * Linear search on note. If nothing matches it falls back to the first item, and an empty list
	 * leaves the header and PttState.channel unchanged. A group with id 7 has note "7", so channel
	 * "7" selects it.
	 */
	final void showContactById(String id) {
		Iterator<GroupItem> it;
		for (it = contacts.iterator(); it.hasNext();) {
			GroupItem item = it.next();
			if (item.note.equals(id)) {
				showContact(item);
				return;
			}
		}
		if(contacts.size() > 0)
			showContact(contacts.get(0));
	}

	/**
	 * icon is an Integer so null can select the default menu icon.
	 */
	final void showInfo(String text, Integer icon) {
		infoMessage.setText(text);
		if (icon != null)
			infoIcon.setImageResource(icon);
		else
			infoIcon.setImageResource(R.drawable.ic_ptt_ico_menu);
	}

	/**
	 * Used while the service is starting or stopping. It hides the status button behind the
	 * progress bar, sets the PTT button to off and shows the top bar. isStarting picks the loading
	 * or unloading text.
	 */
	final void showLoading(boolean isStarting) {
		statusButton.setVisibility(View.GONE);
		loadingBar.setVisibility(View.VISIBLE);
  		showPttOff();
  		showTopBar();
		if (isStarting)
			showInfo(getString(R.string.service_loading),R.drawable.ic_action_device_access_mic_muted);
		else
			showInfo(getString(R.string.service_unloading),R.drawable.ic_action_device_access_mic_muted);
	}

	final void showPttDirect() {
	
		pttButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.ptt_bt_in_direct));

	}

	private void showPttOff() {
		
		pttButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.ptt_bt_in_off));

	}

	/**
	 * Scans every running service (no cap, via Integer.MAX_VALUE) for one whose class name equals
	 * PTTService and returns true on the first match.
	 */
	final boolean isPttServiceRunning() {
		ActivityManager manager = (ActivityManager) getActivity()
				.getSystemService(Context.ACTIVITY_SERVICE);

		for (RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (PTTService.class.getName().equals(
					service.service.getClassName())) {
				return true;
			}
		}

		return false;

	}

	/**
	 * The service is only started when not already running. If PttState reports it running, the
	 * active state is drawn at once. Otherwise the loading view stays until a later CONNECTED
	 * Ticket reaches PttEventRunnable.
	 */
	final void startPtt() {
		if (!isPttServiceRunning())
			getActivity().startService(new Intent(getActivity(), PTTService.class));
		if (PttState.INSTANCE.running == true) 
			showPttActive();
		else
			showLoading(true);
	}

	/**
	 * stopService is called in every case. While PttState still reports running, the unloading
	 * view is shown instead of off.
	 */
	final void stopPtt() {
		getActivity().stopService(new Intent(getActivity(), PTTService.class));
		if (PttState.INSTANCE.running == false) 
			showServiceOff();
		else
			showLoading(false);

	}
	
	
	private void showTopBar() {
		topBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Personal takes priority over receiving. With both flags true, the button uses the direct
	 * look and the text names the channel. With neither flag set, the plain button and the
	 * service_on text are shown.
	 */
	final void showPttActive() {
		topBar.setVisibility(View.GONE);
		statusButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_bt_on));
		statusButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_ptt_on));
		statusButton.setVisibility(View.VISIBLE);
		loadingBar.setVisibility(View.GONE);
		noAudioIcon.setVisibility(View.GONE);
		if (PttState.INSTANCE.personal == true) { //personal
			showPttDirect();	
			showInfo(
					getString(R.string.receiving_personal_audio_message,AvatarCache.instance.getName( 
							PttState.INSTANCE.channel)),null);
		} else if (PttState.INSTANCE.receiving == true) { //receiving
			showPttOn();	
			showInfo(
					getString(R.string.receiving_audio_message,AvatarCache.instance.getName( 
							PttState.INSTANCE.sender), AvatarCache.instance.getName(
							PttState.INSTANCE.destination)),null);
		} else { //idle
			pttButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.ptt_bt_in));
			showInfo(getString(R.string.service_on),null);
		}
	}

	
	
	/**
	 * Shows the top bar and the off look of the status and PTT buttons. This view is used by
	 * stopPtt and for DISCONNECTED and ERROR events.
	 */
	final void showServiceOff() {
		showTopBar();
		statusButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_bt_off));
		statusButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_ptt_off));
		statusButton.setVisibility(View.VISIBLE);
		loadingBar.setVisibility(View.GONE);
		showPttOff();
		showInfo(getString(R.string.service_off),R.drawable.ic_action_device_access_mic_muted);
	}


	/**
	 * Same list shape as the messages screen, but clients come from getClientsByOnline with their
	 * real online flag, and taps go to ChannelItemClickListener. After filling, the saved channel
	 * is reselected, or the first entry when no channel is set. An empty list leaves the header
	 * untouched.
	 */
	final void loadContacts()
	{
		List<Group> groups;
		ArrayList<GroupItem> listItems = new ArrayList<GroupItem>();
		contacts=listItems;
		 GroupItem item;
		groups = groupStore
				.getAllGroups();
		for (Group group : groups) {
			item = new GroupItem(group.getName(), getString(R.string.group_id, group.getId()), AvatarCache.instance.getDrawable(group
					.getId().toString()), true);
			item.note=Integer.toString(group.getId());
			item.hidden=true;
			listItems.add(item);
		}
		
		List<Client> clients = clientStore
				.getClientsByOnline();

		for (Client client : clients) {
			if (!client.getUsername().equals(PreferenceStore.INSTANCE.getUsername())) 
			{
				item = new GroupItem(client.getName(), client.getUsername(), AvatarCache.instance.getDrawable(client
						.getUsername()), client.isOnline());
				item.note= client.getUsername();

				item.hidden=false;
				listItems.add(item);
			}
		}
		// A non-null channel goes through showContactById, which itself falls back to the first
		// entry when the id is gone.
		if(PttState.INSTANCE.channel !=null)
			showContactById(PttState.INSTANCE.channel);
		else 
			if(contacts.size() > 0)
			showContact(listItems.get(0));

		((MainActivity) getActivity()).setRightMenuAdapter(new GroupAdapter(getActivity(),
				listItems)).setOnItemClickListener(new ChannelItemClickListener(this)); 
	}

	@Override
	public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu stays empty while the service is stopped, so groups_options only appears when
		// PTTService is running.
		menu.clear();
		// Inflate the menu items for use in the action bar
		if (isPttServiceRunning())
			inflater.inflate(R.menu.ptt_menu, menu);

	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.ptt, container, false);
		setHasOptionsMenu(true);

		groupStore = new GroupDao(getActivity().getBaseContext());
		clientStore = new ClientDao(getActivity().getBaseContext());
		preferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity().getBaseContext());

		statusButton = (ImageButton) view.findViewById(R.id.status_bt);
		loadingBar = (ProgressBar) view.findViewById(R.id.ptt_loading);
		statusButton.setOnClickListener(new ModeClickListener(this));
		pttButton = (ImageButton) view.findViewById(R.id.pttButton);
		pttButton.setOnTouchListener(pttTouchListener);
		signalButton = (ImageButton) view.findViewById(R.id.signal_bt);
		signalButton.setOnTouchListener(signalTouchListener);
		infoMessage = (TextView) view
				.findViewById(R.id.infoMessage);
		infoIcon = (ImageView) view
				.findViewById(R.id.infoIcon);
		channelImage = (RoundedImageView) view.findViewById(R.id.chanelImage);
		channelImageCircle = (ImageButton) view.findViewById(R.id.chanelImageCircle);
		channelDesc = (TextView) view.findViewById(R.id.channelDesc);
		channelName = (TextView) view.findViewById(R.id.channelName);
		topBar=(ImageView) view.findViewById(R.id.topBar);
		statusImage=(ImageView) view.findViewById(R.id.status);
		noAudioIcon=(ImageView) view.findViewById(R.id.noAudioPTTIcon);
	

		return view;
	}

	/**
	 * Ticket events are posted off the UI thread, so PttEventRunnable applies them on it.
	 */
	public final void onEvent(Ticket event) {
		Runnable runnable = new PttEventRunnable(this, event);
		getActivity().runOnUiThread(runnable);
	}

	public final void onEvent(Models event) {

		Runnable runnable = new PttRefresher(this);
		getActivity().runOnUiThread(runnable);

	}

	/**
	 * online selects the receiving text with icon, built from the username and group. Otherwise
	 * the idle service_on text is shown with the default icon.
	 */
	public final void onEvent(Presence event) {

		if (event.online) {
			showInfo(getString(R.string.receiving_ptt, event.username, event.group) + event.username, R.drawable.ic_audio);
		} else {
			
			showInfo(getString(R.string.service_on),null);

		}
	}

	/**
	 * PTTControl, Status and VoiceMessage events are handled like Ticket: each is wrapped in its
	 * runnable and run on the UI thread.
	 */
	public final void onEvent(PTTControl event) {
		Runnable runnable = new PttControlRunnable(this, event);
		getActivity().runOnUiThread(runnable);
}
	public final void onEvent(Status event) {
		Runnable runnable = new StatusRunnable(this, event);
		getActivity().runOnUiThread(runnable);
}
	
	public final void onEvent(VoiceMessage event) {
		Runnable runnable = new VoiceMessageRunnable(this, event);
		getActivity().runOnUiThread(runnable);
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		switch (item.getItemId()) {
		// Opens the right menu listing groups and contacts to choose a channel.
		case R.id.groups_options:
			((MainActivity) getActivity()).openRightMenu();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}

	}

	@Override
	public final void onPause() {
		super.onPause();
		// Only the client and group stores are opened on this screen, so only those two helpers
		// are closed.
		de.greenrobot.event.EventBus.getDefault().unregister(this);
		clientStore.helper.close();
		groupStore.helper.close();
	}

	@Override
	public final void onResume() {
		super.onResume();
		// The stores are opened before startPtt or loadContacts can query them.
		clientStore.open();
		groupStore.open();
		boolean isOn;
		// A missing preference counts as false, so the service is stopped until the user turns it
		// on.
		isOn = preferences.getBoolean(AppConstants.PTT_SERVICE_RUNNING_KEY, false);
			// Each resume reapplies the saved state. stopPtt calls stopService even when the
			// service is not running.
			if (isOn)
				startPtt();
			else
				stopPtt();
			
			// Contacts are loaded only when PTTService is found running. Otherwise contacts and
			// the right menu keep their previous values.
			if(isPttServiceRunning())
		 	loadContacts();
		
		// Registering after the initial state is drawn means event handlers update a view that has
		// already been set up.
		de.greenrobot.event.EventBus.getDefault().register(this);

		((MainActivity) getActivity()).setTitle(getText(R.string.ptt));
	}

}
