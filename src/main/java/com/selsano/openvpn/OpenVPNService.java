/*
 * Runs an Android VPN service that starts one of four tunnel types from a CONNECT intent: OpenVPN
 * (the default), IKEv2 ("ipsec"), Shadowsocks ("ss2") or WireGuard ("wg"). The OpenVPN and IKEv2
 * paths pair a management object with a protocol instance. Shadowsocks uses an instance alone, and
 * WireGuard drives a GoBackend tunnel from a worker thread. Status and byte counts go out as
 * broadcasts whose actions carry the package name, and each status or count update rebuilds the
 * foreground notification with current speed. Control arrives by in-app broadcast, by binder or by
 * VPN revocation, and the service stops itself once every registered worker name has been
 * unregistered.
 */
package com.selsano.openvpn;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.renlalin.vpnsdk.OpenVPNState;
import com.wireguard.android.backend.BackendException;
import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Statistics;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.BadConfigException;
import com.wireguard.config.Config;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class OpenVPNService
		extends GoBackend.VpnService
		implements IOpenVPNServiceInternal {

	// this private boolean is used to keep track if we want the notification unhidden or not.
	private static boolean serviceRunning = true;
	/**
	 * Only this action makes onStartCommand read the "config", "protocol" and
	 * "disallowed_packages" extras and start a tunnel; any other action just refreshes the
	 * notification.
	 */
	public static final String CONNECT = "OPENVPN_SERVICE_CONNECT";
	public static final String SERVICE_STATUS_CONNECTING = "CONNECTING";
	public static final String SERVICE_STATUS_FAILED = "FAILED";
	/**
	 * Replaced by each start method; openTUN and addLocalNetworks dereference it, so a start
	 * method must have run before the tunnel is opened.
	 */
	public OpenVPNInterface vpnInterface;
	/**
	 * Kept with lastAuth and disallowedPackages so that a start with a null intent can run
	 * startVPN again with the same values.
	 */
	private OpenVPNConfig lastConfig;
	private AuthData lastAuth;
	private List<String> disallowedPackages;

	/**
	 * CMD 1 stops the VPN and CMD 2 re-broadcasts the current state; any other value, including
	 * the -1 default for a missing extra, is ignored.
	 */
	private BroadcastReceiver serviceControlReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int cmd = intent.getIntExtra("CMD", -1);
			switch (cmd) {
				case 1:
					stopVPN();
					break;
				case 2:
					updateState();
					break;
			}
		}
	};

	/**
	 * A set, so registering the same name twice counts once and one unregister removes it.
	 */
	private Set<String> registeredThreads = new HashSet<>();

	public void registerThread(String name)
	{
		Log.d("OpenVPN", "Thread registered: " + name);
		registeredThreads.add(name);
	}

	private static OpenVPNManagement management;
	private String lastExitStatus;

	private static IVPNInstance vpnInstance;

	private String status = "DISCONNECTED";
	private String lastProtocol = "OpenVPN";

	private long bytesIn = 0;
	private long bytesOut = 0;

	private long prevBytesIn = 0;
	private long prevBytesOut = 0;

	private long lastTime = 0;

	public void unregisterThread(String name)
	{
		Log.d("OpenVPN", "Thread unregistered: " + name);
		registeredThreads.remove(name);
		Log.d("OpenVPN", "Threads running: " + registeredThreads.toString());
		// Also true when a name that was never registered is removed from an empty set, which
		// stops the service as well.
		if(registeredThreads.size() == 0)
		{
			stopService();
		}
	}

	public void stopService()
	{
		Log.d("OpenVPN","STOP SERVICE INVOKED FROM INSTANCE " + this.hashCode());

		// The flag is changed only on Android O and later, matching createNotification, which sets
		// it only there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			serviceRunning = false;
			stopForeground( true );
		}

		stopSelf();
	}

	/**
	 * Sizes the bitmap from the drawable's intrinsic size, so the drawable must report positive
	 * width and height or Bitmap.createBitmap throws.
	 */
	private Bitmap drawableToBitmap(Drawable dr) {
		Bitmap bitmap = Bitmap.createBitmap(dr.getIntrinsicWidth(), dr.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		dr.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		dr.draw(canvas);
		return bitmap;
	}

	// Creates a persistent notification.
	@SuppressLint("WrongConstant")
	private void createNotification()
	{
		// Before Android O no notification is built and the service is never moved to the
		// foreground.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return;
		}

		serviceRunning = true;

		showNotification();

		Log.d("OpenVPN","SERVICE STARTED INSTANCE "+this.hashCode());
	}

	/**
	 * Uses 1024 steps from bytes up to TB, so 1536 gives "1 KB".
	 */
	private String readableBytes(long bytes) {
		return readableBytes(bytes, "B", new String[]{"KB", "MB", "GB", "TB"});
	}

	/**
	 * Divides by 1024, truncating, while the value is above 1024. For example, 3,000,000 becomes
	 * 2929, then 2, giving "2 MB", while exactly 1024 stays in the singular unit. Values stop at
	 * the last unit however large they are.
	 */
	private String readableBytes(long bytes, String unitSingular, String[] units) {
		String unit = unitSingular;
		for (String u : units) {
			if (bytes <= 1024) {
				break;
			}
			bytes = bytes / 1024;
			unit = u;
		}
		return bytes + " " + unit;
	}
	@Override
	public void onDestroy() {
		Log.d("OpenVPN","DESTROY INVOKED");
		// Pairs with the registration in onCreate.
		unregisterReceiver(serviceControlReceiver);

		super.onDestroy();
	}

	private String getValueFromBundle(Bundle bundle, String key, String defaultValue) {
		String value = bundle == null ? "" : bundle.getString(key, "");
		// No meta-data at all, a missing key and an empty value give the default.
		if("".equals(value)) {
			return defaultValue;
		}
		return value;
	}

	/**
	 * Rebuilds the whole notification and calls startForeground each time. It returns null before
	 * Android O, after stopService has cleared serviceRunning, or when the icon resource can't be
	 * found. The speed shown is measured since the previous call of any kind, so every call also
	 * resets the baseline.
	 */
	private Notification showNotification()
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return null;
		}

		if(!serviceRunning)
		{
			return null;
		}

		Log.d("OpenVPN","Notification is shown");

		Resources resources = getApplicationContext().getResources();
		String packageName = getApplicationContext().getPackageName();
        String vpnNotificationIcon = "ic_stat_name";
        String vpnNotificationActivity = ".MainActivity";
		try {
			PackageManager pm = getPackageManager();
			// If the package can't be found, the defaults set above stay in effect.
			ApplicationInfo appInfo = pm.getApplicationInfo( packageName, PackageManager.GET_META_DATA);
			Bundle bundle = appInfo.metaData;

            vpnNotificationIcon = getValueFromBundle(bundle, "VPN_NOTIFICATION_ICON", "ic_stat_name");
            vpnNotificationActivity =getValueFromBundle(bundle, "VPN_PENDING_INTENT_ACTIVITY", ".MainActivity");
            getValueFromBundle(bundle, "VPN_PENDING_INTENT", "android.intent.action.MAIN");

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        // getIdentifier returns 0 when no drawable has that name; then neither a notification nor
        // startForeground happens.
        int iconId = resources.getIdentifier(vpnNotificationIcon, "drawable", packageName);
        if (iconId == 0) {
            return null;
        }
        Drawable notificationIcon = resources.getDrawable(iconId);

		Drawable appIcon = getPackageManager().getApplicationIcon(getApplicationInfo());
		Bitmap appIconBitmap = drawableToBitmap(appIcon);
		drawableToBitmap(notificationIcon);

		Intent intent = new Intent();
		// The default ".MainActivity" (no meta-data) is relative to the package, as in a manifest.
		intent.setComponent(ComponentName.createRelative(packageName, vpnNotificationActivity));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		stackBuilder.addNextIntentWithParentStack(intent);
		PendingIntent resultPendingIntent =
				stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// IMPORTANCE_NONE keeps the channel silent. The channel is registered again on every
		// refresh under the same CHANNEL_ID.
		NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "openvpn", NotificationManager.IMPORTANCE_NONE);
		channel.setLightColor(Color.RED);
		channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
		mNotificationManager.createNotificationChannel(channel);

		NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL_ID);

        // Level 3 shows the protocol chosen in onStartCommand, levels 1 and 2 show "Connecting",
        // and every other level shows "Disconnected".
        switch (OpenVPNState.fromString(status).getLevel())
        {
            case 3:
                b.setContentTitle("Connected: " + lastProtocol);
                break;
			case 2:
			case 1:
				b.setContentTitle("Connecting");
				break;
			default:
				b.setContentTitle("Disconnected");
        }

		// Example: 125,000 more bytes in over 1000 ms gives 8*1000*125000/1000 = 1,000,000 bit/s,
		// which readableBytes turns into "976 kbit/s".
		long byteDifferenceIn = bytesIn - prevBytesIn;
		long byteDifferenceOut = bytesOut - prevBytesOut;

		long currentTime = new Date().getTime();

		long timeDifference = currentTime - lastTime;

		lastTime = currentTime;

		double inBps = 0;
		double outBps = 0;
		// Two calls in the same millisecond would otherwise divide by zero and yield an infinite
		// rate; the rate stays 0 instead.
		if (timeDifference > 0) {
			inBps = (8 * 1000.0 * byteDifferenceIn) / timeDifference;
			outBps = (8 * 1000.0 * byteDifferenceOut) / timeDifference;
		}

		prevBytesOut = bytesOut;
		prevBytesIn = bytesIn;

		String[] units = {"kbit/s", "Mbit/s", "Gbit/s", "Tbit/s"};
		String ibps = readableBytes(Math.round(inBps), "bit/s", units);
		String obps = readableBytes(Math.round(outBps), "bit/s", units);

		b.setContentText(
				"\u2193 " + ibps + " " + readableBytes(bytesIn) + " - " +
						"\u2191 " + obps + " " + readableBytes(bytesOut)
			);

		b.setOnlyAlertOnce(true);
		b.setOngoing(true);
		b.setLargeIcon(appIconBitmap);
		b.setSmallIcon(iconId);
		b.setPriority(Notification.PRIORITY_MIN);
		b.setContentIntent(resultPendingIntent);
		Notification notification= b.build();

		try {
			// The fixed id 101 means each refresh replaces the same notification. Failures are
			// only printed, and the notification is still returned.
			startForeground(101,notification);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return notification;
	}

	/**
	 * These statics are shared across service instances. The timer polls WireGuard statistics, and
	 * currentState holds the last tunnel state seen.
	 */
	private static Timer timer = null;
	private static Tunnel.State currentState;

	private static GoBackend backend  = null;
	private static WgTunnel tunnel = null;

	/**
	 * Set in onCreate from the package name, for example "<package>.VPN_STATUS", and null until
	 * then.
	 */
	private static String BROADCAST_STATUS;
	private static String BROADCAST_SERVICE_STATUS;
	private static String BROADCAST_BYTECOUNT;

	@Override
	public void onCreate() {
		super.onCreate();

		String packageName = getApplicationContext().getPackageName();

		BROADCAST_STATUS = packageName + ".VPN_STATUS";
		BROADCAST_SERVICE_STATUS = packageName + ".SERVICE_STATUS";
		BROADCAST_BYTECOUNT = packageName + ".BYTECOUNT";

		// The receiver is registered here and unregistered in onDestroy. Being not exported (API 33
		// and later; androidx.core 1.6 has no ContextCompat form), only this app's broadcasts reach it.
		IntentFilter controlFilter = new IntentFilter(packageName + ".VPNSERVICE");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(serviceControlReceiver, controlFilter, Context.RECEIVER_NOT_EXPORTED);
		else registerReceiver(serviceControlReceiver, controlFilter);
	}

	private static final String CHANNEL_ID = "openvpn_notify";

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) {
			if (lastAuth != null && lastConfig != null) {
				try {
					createNotification();
					startVPN(lastConfig, lastAuth, disallowedPackages);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return START_NOT_STICKY;
		}

		if (CONNECT.equals(intent.getAction())) {
			try {
				lastConfig = new OpenVPNConfig(intent.getStringExtra("config"));
				lastAuth = new AuthData(intent);

				// A semicolon list such as "a;b" becomes [a, b]. A missing or null extra leaves
				// the interface without disallowed packages.
				if (intent.hasExtra("disallowed_packages")) {
					String da = intent.getStringExtra("disallowed_packages");
					if (da == null) {
						disallowedPackages = null;
					} else {
						String[] disallowed = da.split(";");
						disallowedPackages = Arrays.asList(disallowed);
					}
				} else {
					disallowedPackages = null;
				}


				String vpnProtocol = intent.getStringExtra("protocol");
				Log.d("VPNService", "Starting with protocol: " + vpnProtocol);
				// Resetting the counters and the time makes the first speed reading start from
				// this connect.
				bytesIn = 0;
				bytesOut = 0;
				prevBytesOut = bytesOut;
				prevBytesIn = bytesIn;
				lastTime = new Date().getTime();
				// Any protocol other than "ipsec", "ss2" or "wg", including a missing extra, falls
				// through to OpenVPN.
				if("ipsec".equals(vpnProtocol))
				{
					lastProtocol = "IKEv2";
					this.startIPSEC(lastConfig, lastAuth);
				}
				else if ("ss2".equals(vpnProtocol))
				{
					lastProtocol = "Stealth Mode";
					this.startShadowsocks(lastConfig);
				}
				else if ("wg".equals(vpnProtocol))
				{
					lastProtocol = "WireGuard";
					this.startWg(lastConfig);
				}
				else
				{
					lastProtocol = "OpenVPN";
					this.startVPN(lastConfig, lastAuth, disallowedPackages);
				}

				createNotification();

			} catch (IOException e) {
				// The notification is still shown when starting throws, so the current status
				// remains visible.
				this.createNotification();
			}
		}
		else
		{
			this.createNotification();
		}
		return START_NOT_STICKY;
	}

	/**
	 * TOGGLE is reported as CONNECTING; other states send nothing.
	 */
	private void notifyStatus(Tunnel.State newState)
	{
		switch (newState)
		{
			case UP:
				sendStatusBroadcast("CONNECTED");
				break;
			case DOWN:
				sendStatusBroadcast("FINISHED");
				break;
			case TOGGLE:
				sendStatusBroadcast("CONNECTING");
				break;
		}
	}

	/**
	 * Retries only on UNABLE_TO_START_VPN, sleeping 2 s between tries. Called with 5 attempts, it
	 * tries up to 6 times. On success it starts a 1 s statistics poller; any other failure
	 * unregisters "WG", which can stop the service, and broadcasts FINISHED.
	 */
	private void up(Config config, int attempts) {
		try {
			Log.d("WG", config.toString());
			backend.setState(tunnel, Tunnel.State.UP, config);
			// Cancelling any earlier timer keeps a single poller running.
			if (timer != null) {
				timer.cancel();
				timer = null;
			}

			timer = new Timer();
			// The tick cancels its own timer: the static field may be cleared meanwhile when the tunnel goes down.
			final Timer ticker = timer;
			TimerTask byteCount = new TimerTask() {
				public void run() {
					try {
						Statistics statistics = backend.getStatistics(tunnel);
						sendByteCount(statistics.totalRx(), statistics.totalTx());
					} catch (Exception e) {
						ticker.cancel();
					}
				}
			};
			// The first tick comes after 1 s and then one every second. Each tick calls
			// sendByteCount, which refreshes the notification and broadcasts totals.
			timer.scheduleAtFixedRate(byteCount, 1000, 1000);
		} catch (BackendException err) {
			if(err.getReason().equals(BackendException.Reason.UNABLE_TO_START_VPN) && attempts > 0) {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				up(config, attempts - 1);
			}
			else
			{
				Log.d("WG", "Set state failed");
				unregisterThread("WG");
				sendStatusBroadcast("FINISHED");
			}
		} catch (Exception e) {
			Log.d("WG", e.toString());
			Log.d("WG", "Set state failed");
			unregisterThread("WG");
			sendStatusBroadcast("FINISHED");
		}
	}

	/**
	 * Registers "WG" so the service stays alive until the tunnel goes DOWN. The listener then
	 * unregisters it, cancels the poller and clears tunnel and backend.
	 */
	public void startWg(OpenVPNConfig config) {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			sendStatusBroadcast("FINISHED");
			stopService();
			return;
		}
		registerThread("WG");
		Log.d("WG", "Connecting...");
		sendStatusBroadcast("CONNECTING");

		currentState = Tunnel.State.DOWN;
		tunnel = new WgTunnel(new WgTunnel.StateChangeListener() {
			@Override
			public void onStateChanged(Tunnel.State newState) {
				currentState = newState;
				notifyStatus(newState);

				if(currentState == Tunnel.State.DOWN) {
					unregisterThread("WG");
					if (timer != null) {
						timer.cancel();
						timer = null;
					}
					tunnel = null;
					backend = null;
				}
				Log.d("WG", "State changed");
			}
		});

		backend = new GoBackend(this);
		GoBackend.setAlwaysOnCallback(new GoBackend.AlwaysOnCallback() {
			@Override
			public void alwaysOnTriggered() {
				Log.d("WG", "always on triggered");
			}
		});

		super.onStartCommand(null, 0, 0);

		// The config text is parsed as UTF-8. On a parse error, FINISHED is broadcast and "WG" is
		// unregistered before anything starts.
		ByteArrayInputStream inputStream = new ByteArrayInputStream(config.getWGConfig().getBytes(
				StandardCharsets.UTF_8));
		Config wgConfig = null;
		try {
			wgConfig = Config.parse(inputStream);
		} catch (BadConfigException | IOException e) {
			Log.d("WG", config.getWGConfig());
			Log.d("WG", "Bad config");
			sendStatusBroadcast("FINISHED");
			unregisterThread("WG");
			return;
		}

		final Config finalWgConfig = wgConfig;
		// up can sleep between retries, so it runs on its own thread rather than the caller's.
		VPNThread vpnThread = new VPNThread(new Runnable() {
			@Override
			public void run() {
				up(finalWgConfig, 5);
			}
		}, "WG_UP");
		vpnThread.start();
	}

	public void startShadowsocks(OpenVPNConfig config) throws IOException {
		if(management != null) {
			management.stop();
			management = null;
		}

		if(vpnInstance != null && vpnInstance.isRunning()) {
			vpnInstance.stop();
		}

		vpnInstance = new ShadowSocksVPNInstance(getApplicationContext(), this);
		if(vpnInstance.initialized()) {
			vpnInterface = new OpenVPNInterface();
			vpnInterface.setIP(( (ShadowSocksVPNInstance)vpnInstance).getIp());
			vpnInterface.addRoute("0.0.0.0 0.0.0.0");
			vpnInterface.addExcludedNetwork(config.getShadowsocksConfig().serverAddress, 32);

			for(String dns : config.getShadowsocksConfig().dns) {
				vpnInterface.addExcludedNetwork(dns, 32);
				vpnInterface.addDNS(dns);
			}

			vpnInstance.start(config,null);
		}
		else {
			sendStatusBroadcast("EXITING");
		}
	}

	/**
	 * Always replaces the management object, stopping an old one first. run is called before start
	 * because start receives the management socket name.
	 */
	public void startIPSEC(OpenVPNConfig config, AuthData auth) throws IOException {
		if(management == null) {
			management = new OpenVPNManagement(getApplicationContext().getCacheDir().getAbsolutePath(), this, auth, "isocket");
		}
		else {
			management.stop();
			management = new OpenVPNManagement(getApplicationContext().getCacheDir().getAbsolutePath(), this, auth, "isocket");
		}

		if(vpnInstance != null && vpnInstance.isRunning()) {
			vpnInstance.stop();
		}

		vpnInstance = new IPSecInstance(getApplicationContext(), this);
		if(vpnInstance.initialized()) {
			management.run();

			vpnInterface = new OpenVPNInterface();

			vpnInstance.start(config,management.socketName());
		}
		else {
			sendStatusBroadcast("EXITING");
		}
	}

	/**
	 * Same sequence as startIPSEC without the "isocket" argument, plus the per-app exclusion list
	 * when one is given.
	 */
	public void startVPN(OpenVPNConfig config, AuthData auth, List<String> disallowedPackages) throws IOException {
		if(management == null) {
			management = new OpenVPNManagement(getApplicationContext().getCacheDir().getAbsolutePath(), this, auth);
		}
		else {
			management.stop();
			management = new OpenVPNManagement(getApplicationContext().getCacheDir().getAbsolutePath(), this, auth);
		}

		if(vpnInstance != null && vpnInstance.isRunning()) {
			vpnInstance.stop();
		}

		vpnInstance = new OpenVPNInstance(getApplicationContext(), this);
		if(vpnInstance.initialized()) {
			management.run();

			if(disallowedPackages == null) {
				vpnInterface = new OpenVPNInterface();
			}
			else {
				vpnInterface = new OpenVPNInterface(disallowedPackages);
			}

			vpnInstance.start(config,management.socketName());
		}
		else {
			sendStatusBroadcast("EXITING");
		}

		if(vpnInstance != null)
		{
			Log.d("OpenVPN","VPN Instance is not null");
		}
		else
		{
			Log.d("OpenVPN","VPN Instance is null");
		}
	}

	public void startVPN(OpenVPNConfig config, AuthData auth) throws IOException {
		startVPN(config, auth,null);
	}

	public String getReopenStatus() {
		// Returns NOACTION when the interface's config equals the last requested one. Otherwise
		// Android 4.4.1 and 4.4.2 get OPEN_AFTER_CLOSE and all other versions OPEN_BEFORE_CLOSE.
		if (vpnInterface.config().equals(lastConfig)) {
			return "NOACTION";
		}
		else {
			String release = Build.VERSION.RELEASE;
			if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT && (release.startsWith("4.4.1") || release.startsWith("4.4.2"))) {
				return "OPEN_AFTER_CLOSE";
			}
			else {
				return "OPEN_BEFORE_CLOSE";
			}
		}
	}
	private void addLocalNetworks() throws SocketException {
		Enumeration<NetworkInterface> eni = NetworkInterface.getNetworkInterfaces();

		while (eni.hasMoreElements()) {
			NetworkInterface ni = eni.nextElement();
			for (InterfaceAddress address : ni.getInterfaceAddresses()) {
				if (address.getAddress() instanceof Inet4Address) {
					if (!address.getAddress().getHostAddress().startsWith("127.")) {
						vpnInterface.addExcludedNetwork(address.getAddress().getHostAddress(), address.getNetworkPrefixLength());
					}
				}
			}
		}
	}

	public ParcelFileDescriptor openTUN() {
		return openTUN(false);
	}

	/**
	 * isAfterClose puts the tunnel in blocking mode on Lollipop and later. The method returns null
	 * when the interface yields no builder or when establish fails; establish also returns null
	 * when the app isn't prepared as a VPN.
	 */
	public ParcelFileDescriptor openTUN(boolean isAfterClose) {
		try {
			// exclude local IPv4 networks from the tunnel
			addLocalNetworks();
		} catch (SocketException e) {
			e.printStackTrace();
		}

		Builder builder = vpnInterface.getBuilder(new Builder());

		if(isAfterClose && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			builder = builder.setBlocking(isAfterClose);
		}

		if (builder == null) {
			return null;
		}
		builder.setSession("OpenVPNSession");

		try {
			return builder.establish();
		}
		catch (Exception ex){
			Log.e("OPENTUN",ex.getMessage());
			return null;
		}
	}

	public void sendStatusBroadcast(String status, String message) {
		// The stored status drives the notification title. The permission limits delivery to
		// receivers that hold ACCESS_NETWORK_STATE.
		this.status = status;
		Intent intent = new Intent();
		intent.setAction(OpenVPNService.BROADCAST_STATUS);

		if (message != null) {
			intent.putExtra("message", message);
		}

		intent.putExtra("status", status);

		sendBroadcast(intent, "android.permission.ACCESS_NETWORK_STATE");

		this.showNotification();
	}

	public void sendStatusBroadcast(String status) {
		sendStatusBroadcast(status, null);
	}

	/**
	 * Updates the stored status like sendStatusBroadcast but sends to the service-status action
	 * and does not refresh the notification.
	 */
	public void sendServiceStatusBroadcast(String status) {
		this.status = status;
		Intent intent = new Intent();
		intent.setAction(OpenVPNService.BROADCAST_SERVICE_STATUS);
		intent.putExtra("status", status);
		sendBroadcast(intent, "android.permission.ACCESS_NETWORK_STATE");
	}

	@Override
	public void onRevoke() {
		// The VPN is torn down before the base class handles the revocation.
		stopVPN();
		super.onRevoke();
	}

	@Override
	public void updateState() {
		if(management != null) {
			if(management.updateState()) {
				return;
			}
		}
		if(vpnInstance != null && vpnInstance instanceof ShadowSocksVPNInstance) {
			if(vpnInstance.isRunning()) {
				this.sendStatusBroadcast("CONNECTED");
				return;
			}
		}
		if(backend != null && tunnel != null)
		{
			currentState = backend.getState(tunnel);
			notifyStatus(currentState);
		}
		else {
			sendStatusBroadcast("EXITING");
		}
	}

	/**
	 * Each binder call forwards to the service method of the same name.
	 */
	private IBinder mBinder = new IOpenVPNServiceInternal.Stub() {
		@Override
		public void stopVPN() throws RemoteException {
			OpenVPNService.this.stopVPN();
		}

		@Override
		public void onRevoke() throws RemoteException {
			OpenVPNService.this.onRevoke();
		}

		@Override
		public void updateState() throws RemoteException {
			OpenVPNService.this.updateState();
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		String action = (intent != null) ? intent.getAction() : null;
		// The system's VPN binding, identified by SERVICE_INTERFACE, goes to the base class; every
		// other bind gets the control binder.
		if (VpnService.SERVICE_INTERFACE.equals(action)) {
			return super.onBind(intent);
		} else {
			return mBinder;
		}
	}

	@Override
	public void stopVPN() {
		Log.e("OpenVPN","Trying to stop");
		if(vpnInstance != null) {
			Log.d("OpenVPN","Stopping VPN Instance");
			vpnInstance.stop();
			vpnInstance = null;
			Log.d("OpenVPN","VPN instance set to null");
		}

		if(management != null) {
			Log.d("OpenVPN","Stopping VPN Management");
			management.stop();
		}

		if(backend != null && tunnel != null) {
			try {
				backend.setState(tunnel, Tunnel.State.DOWN, null);
				backend = null;
				tunnel = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		sendStatusBroadcast("FINISHED");
	}

	@Override
	public IBinder asBinder() {
		return mBinder;
	}

	public String getLastExitStatus() {
		return lastExitStatus;
	}

	public void setLastExitStatus(String status) {
		lastExitStatus = status;
	}

	/**
	 * The values are running totals, not deltas. They are stored first so the notification can
	 * compute speed, then broadcast.
	 */
	public void sendByteCount(long in, long out) {
		this.bytesIn = in;
		this.bytesOut = out;
		this.showNotification();
		Intent intent = new Intent();
		intent.setAction(OpenVPNService.BROADCAST_BYTECOUNT);
		intent.putExtra("bytesIn", in);
		intent.putExtra("bytesOut", out);
		sendBroadcast(intent, "android.permission.ACCESS_NETWORK_STATE");
	}
}
