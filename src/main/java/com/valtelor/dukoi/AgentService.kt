/*
 * Runs the agent as a sticky foreground service. onCreate posts the notification first, then takes
 * the CPU and WiFi locks, advertises the agent over DNS-SD, starts AgentSupervisor, and starts two
 * daemon polling threads and a battery broadcast receiver. onDestroy undoes each of these. The
 * companion's start and stop record in shared preferences whether the service is wanted, and
 * isWanted reads that value back.
 */
package com.valtelor.dukoi

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/**
 * Foreground service that keeps the agent running: it shows a quiet
 * notification, holds CPU and WiFi locks, advertises the agent on the LAN and
 * runs the agent supervisor. To the person it is "Dukoi is running".
 */
class AgentService : Service() {

  /**
   * Both locks are set only in acquireLocks and released in onDestroy, and only while still held.
   */
  private var wakeLock: PowerManager.WakeLock? = null
  private var wifiLock: WifiManager.WifiLock? = null

  private var nsd: NsdManager? = null
  /**
   * This is set only when registerService did not throw, so onDestroy unregisters only a listener
   * that was actually passed to the system.
   */
  private var nsdListener: NsdManager.RegistrationListener? = null
  private var pairingWatcher: Thread? = null
  private var batteryWatcher: Thread? = null

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    // The channel must exist before startForeground posts a notification on it. From API 34 the
    // special-use type is passed; older versions get 0.
    createChannel()
    ServiceCompat.startForeground(
      this, NOTIFICATION_ID, notification(),
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE else 0,
    )
    acquireLocks()
    announce()
    AgentSupervisor.start(this)
    watchPairing()
    watchBattery()
    shareBattery()
  }

  /**
   * START_STICKY lets the system recreate the service after killing it, and recreating it runs
   * onCreate, with all its setup, again.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

  private var batteryReceiver: android.content.BroadcastReceiver? = null

  /** Samples the battery every 10 minutes until interrupted. */
  private fun watchBattery() {
    val thread = Thread({
      // The interrupt from onDestroy ends the loop. If it arrives during sleep, the thrown
      // exception clears the interrupt flag, so the explicit break is what stops the loop.
      while (!Thread.currentThread().isInterrupted) {
        // A failed sample is swallowed so that one error does not end the watcher.
        runCatching { Battery.sample(this) }
        try { Thread.sleep(Battery.SAMPLE_MS) } catch (_: InterruptedException) { break }
      }
    }, "battery-watcher")
    // A daemon thread does not keep the process alive on its own.
    thread.isDaemon = true
    thread.start()
    batteryWatcher = thread
  }

  /**
   * Shares the battery level with the agent: written as a small file in the
   * agent's home on every battery change.
   */
  private fun shareBattery() {
    val file = java.io.File(AgentSupervisor.home(this), "battery.json")
    val receiver = object : android.content.BroadcastReceiver() {
      override fun onReceive(ctx: Context, intent: Intent) {
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current state
        // at once and the file is written straight away.
        runCatching { Battery.writeNow(file, Battery.read(ctx)) }
      }
    }
    ContextCompat.registerReceiver(
      this, receiver,
      android.content.IntentFilter(Intent.ACTION_BATTERY_CHANGED),
      ContextCompat.RECEIVER_NOT_EXPORTED,
    )
    batteryReceiver = receiver
  }

  override fun onDestroy() {
    pairingWatcher?.interrupt()
    batteryWatcher?.interrupt()
    // Unregistering a receiver that is not registered throws, so the call is wrapped.
    batteryReceiver?.let { runCatching { unregisterReceiver(it) } }
    AgentSupervisor.stop()
    runCatching { nsdListener?.let { nsd?.unregisterService(it) } }
    wakeLock?.takeIf { it.isHeld }?.release()
    wifiLock?.takeIf { it.isHeld }?.release()
    super.onDestroy()
  }

  /**
   * Holds a partial wakelock and a full-high-perf WiFi lock so the CPU and radio
   * stay up while the screen is off.
   */
  private fun acquireLocks() {
    wakeLock = getSystemService(PowerManager::class.java)
      .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Dukoi:agent").apply {
        // Without reference counting, a single release frees the lock however many times it was
        // acquired.
        setReferenceCounted(false)
        acquire()
      }
    wifiLock = applicationContext.getSystemService(WifiManager::class.java)
      .createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "Dukoi:agent").apply {
        setReferenceCounted(false)
        acquire()
      }
  }

  /**
   * Polls the pending pairing requests and shows a notification once for each
   * new public key.
   */
  private fun watchPairing() {
    val thread = Thread({
      // The set lives inside the thread, so a key already notified is never notified again while
      // this service instance runs, but the set starts empty when the service is recreated.
      val shown = mutableSetOf<String>()
      while (!Thread.currentThread().isInterrupted) {
        // If Pairing.load returns null, that poll does nothing and the loop waits for the next
        // one.
        Pairing.load()?.first?.forEach { request ->
          if (shown.add(request.publicKey)) Pairing.notify(this, request)
        }
        try { Thread.sleep(1_500) } catch (_: InterruptedException) { break }
      }
    }, "pairing-watcher")
    thread.isDaemon = true
    thread.start()
    pairingWatcher = thread
  }

  /** Advertises the agent on the LAN as a DNS-SD service named after the device model. */
  private fun announce() {
    val info = NsdServiceInfo().apply {
      // Spaces become hyphens, so a model of "Pixel 7" gives "dukoi-Pixel-7".
      serviceName = "dukoi-${Build.MODEL}".replace(" ", "-")
      serviceType = "_dukoi._tcp"
      // This matches the port that AgentClient reaches on loopback.
      port = AgentSupervisor.ADMIN_PORT
    }
    val listener = object : NsdManager.RegistrationListener {
      // All four callbacks are empty, so a failed registration or unregistration passes silently.
      override fun onServiceRegistered(info: NsdServiceInfo) {}
      override fun onRegistrationFailed(info: NsdServiceInfo, error: Int) {}
      override fun onServiceUnregistered(info: NsdServiceInfo) {}
      override fun onUnregistrationFailed(info: NsdServiceInfo, error: Int) {}
    }
    nsd = getSystemService(NsdManager::class.java)
    runCatching { nsd?.registerService(info, NsdManager.PROTOCOL_DNS_SD, listener) }
      .onSuccess { nsdListener = listener }
  }

  private fun createChannel() {
    getSystemService(NotificationManager::class.java).createNotificationChannel(
      NotificationChannel(CHANNEL_ID, "Dukoi", NotificationManager.IMPORTANCE_LOW)
        .apply { description = "Shows while Dukoi is running your apps" },
    )
  }

  private fun notification(): Notification {
    // PendingIntent.FLAG_IMMUTABLE is required from API 31 onward.
    val open = PendingIntent.getActivity(
      this, 0, Intent(this, MainActivity::class.java),
      PendingIntent.FLAG_IMMUTABLE,
    )
    return NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(R.drawable.ic_server)
      .setContentTitle("Dukoi is running")
      .setContentText("Your apps stay up while this shows.")
      .setContentIntent(open)
      .setOngoing(true)
      .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
      .build()
  }

  companion object {
    private const val CHANNEL_ID = "agent"
    private const val NOTIFICATION_ID = 1

    private const val PREFS = "dukoi"
    private const val KEY_WANTED = "running"

    /**
     * The wanted flag is written before the service starts, so isWanted already reports true even
     * if the start then fails.
     */
    fun start(context: Context) {
      context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .edit().putBoolean(KEY_WANTED, true).apply()
      ContextCompat.startForegroundService(
        context, Intent(context, AgentService::class.java),
      )
    }

    fun stop(context: Context) {
      context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .edit().putBoolean(KEY_WANTED, false).apply()
      // Stopping the service triggers onDestroy, which releases everything onCreate acquired.
      context.stopService(Intent(context, AgentService::class.java))
    }

    /** Defaults to on when the preference was never set. */
    fun isWanted(context: Context): Boolean =
      context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_WANTED, true)
  }
}
