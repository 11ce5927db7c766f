/*
 * Reads and changes the local agent's pairing state through AgentClient, and shows Android
 * notifications for pairing requests. load splits one JSON snapshot into pending requests and
 * paired computers. decide and remove act on a URL-encoded public key. notify and
 * clearNotification derive the same notification id from that key.
 */
package com.valtelor.dukoi

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import java.net.URLEncoder

object Pairing {

    private const val CHANNEL_ID = "pairing"

    /**
     * Returns null when the agent call yields null. A missing array becomes an empty list, but an
     * entry lacking a required field makes getString throw.
     */
    fun load(): Pair<List<PairingRequest>, List<PairedComputer>>? {
        val json = AgentClient.get("/local/pairing") ?: return null
        val pending = json.optJSONArray("pending")?.let { a ->
            (0 until a.length()).map { val o = a.getJSONObject(it)
                PairingRequest(o.getString("publicKey"), o.getString("name"), o.getString("code")) }
        } ?: emptyList()
        val computers = json.optJSONArray("computers")?.let { a ->
            (0 until a.length()).map { val o = a.getJSONObject(it)
                // pairedAt is read with optString, so it may be absent, unlike the other fields.
                PairedComputer(o.getString("publicKey"), o.getString("name"), o.optString("pairedAt")) }
        } ?: emptyList()
        return pending to computers
    }

    fun decide(key: String, approve: Boolean) =
        AgentClient.post("/local/pairing/${enc(key)}/${if (approve) "approve" else "deny"}")

    fun remove(key: String) = AgentClient.delete("/local/computers/${enc(key)}")

    /**
     * Encoding keeps characters such as '/' or '+' in a key from splitting or altering the path.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /** "ABC123" → "ABC 123". */
    fun formatCode(code: String): String =
        if (code.length == 6) "${code.take(3)} ${code.drop(3)}" else code

    /** High-importance channel + a notification that opens the app (in-app decide). */
    fun notify(context: Context, request: PairingRequest) {
        val nm = context.getSystemService(NotificationManager::class.java)
        // Re-creating an existing channel has no effect, so doing it on every notify is harmless.
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Pairing requests", NotificationManager.IMPORTANCE_HIGH)
        )
        val open = PendingIntent.getActivity(
            context, 1,
            Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_server)
            .setContentTitle("${request.name} wants to pair")
            .setContentText("Code ${formatCode(request.code)}. Tap to approve or deny.")
            .setContentIntent(open)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        // Using the key's hashCode as the id makes a repeat request from one computer replace its
        // earlier notification.
        nm.notify(request.publicKey.hashCode(), notification)
    }

    fun clearNotification(context: Context, key: String) {
        context.getSystemService(NotificationManager::class.java).cancel(key.hashCode())
    }
}
