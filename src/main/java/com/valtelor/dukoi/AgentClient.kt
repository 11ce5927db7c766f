/*
 * Sends HTTP requests to the agent on the loopback port and parses each reply as a JSON object or
 * array. Every public call goes through request, which turns any connection, timeout or I/O
 * failure into null. The wrappers turn an unparseable body into null as well, so callers see one
 * null for every kind of failure.
 */
package com.valtelor.dukoi

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/** Cleartext HTTP client for the agent running on this device. */
object AgentClient {
  private const val BASE = "http://127.0.0.1:7070"

  fun get(path: String): JSONObject? = request("GET", path)?.let { runCatching { JSONObject(it) }.getOrNull() }

  fun getArray(path: String): JSONArray? = request("GET", path)?.let { runCatching { JSONArray(it) }.getOrNull() }

  fun post(path: String, body: JSONObject = JSONObject(), timeoutMs: Int = 3000): JSONObject? =
    request("POST", path, body, timeoutMs)?.let { runCatching { JSONObject(it) }.getOrNull() }

  fun delete(path: String, timeoutMs: Int = 3000): JSONObject? =
    request("DELETE", path, timeoutMs = timeoutMs)?.let { runCatching { JSONObject(it) }.getOrNull() }

  /**
   * Status codes of 400 and above still return their body, read from errorStream, so a JSON error
   * reply parses the same way as a success.
   */
  private fun request(method: String, path: String, body: JSONObject? = null, timeoutMs: Int = 3000): String? =
    runCatching {
      (URL(BASE + path).openConnection() as HttpURLConnection).run {
        requestMethod = method
        // Connecting is always capped at 1.5 seconds; timeoutMs only limits how long the reply may
        // take to arrive.
        connectTimeout = 1500
        readTimeout = timeoutMs
        if (body != null) {
          doOutput = true
          setRequestProperty("content-type", "application/json")
          outputStream.use { it.write(body.toString().toByteArray()) }
        }
        (if (responseCode < 400) inputStream else errorStream)
          .bufferedReader().use { it.readText() }
      }
    }.getOrNull()
}
