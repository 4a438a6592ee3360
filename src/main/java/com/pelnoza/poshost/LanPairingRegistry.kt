/*
 * Keeps LAN pairing state as one JSON document behind caller-supplied load and save functions.
 * Each call reloads, edits and saves the whole document, so the object caches nothing.
 * startSession replaces the session and leaves the peers alone; configure upserts one peer by id
 * and keeps the session. mergeLanPeerLists joins the local state with a server reply using the
 * same upsertById rule, and currentLanIpv4 finds this device's site-local IPv4 address.
 */
package com.pelnoza.poshost

import java.net.Inet4Address
import java.net.NetworkInterface

import org.json.JSONArray
import org.json.JSONObject

/**
 * LAN 配对状态：当前配对会话与已配置的对端，整体以 JSON 文本经 [load]/[save] 保存。
 * 形状与 [list] 的返回一致：{"session": {...}?, "peers": [...]}。
 */
class LanPairingRegistry(private val load: () -> String, private val save: (String) -> Unit) {

    /** 开始配对会话；pin 或 token 为空时拒绝。返回保存的会话。 */
    fun startSession(pin: String, token: String, host: String, port: Int): JSONObject {
        require(pin.isNotBlank()) { "pin is blank" }
        require(token.isNotBlank()) { "token is blank" }
        val session = JSONObject()
            .put("pin", pin)
            .put("token", token)
            .put("host", host)
            .put("port", port)
        // The state is reloaded first, so the existing peers survive and only "session" is
        // overwritten.
        save(list().put("session", session).toString())
        return session
    }

    /** 按 "id" 保存对端，替换同 id 的旧记录。 */
    fun configure(peer: JSONObject) {
        val state = list()
        // getJSONArray cannot fail here because list always supplies a "peers" array.
        state.put("peers", upsertById(state.getJSONArray("peers"), peer))
        save(state.toString())
    }

    /** {"session": 会话（没有则缺省）, "peers": [...]} */
    fun list(): JSONObject {
        // Text that is not a JSON object starts over from an empty object instead of throwing.
        val state = runCatching { JSONObject(load()) }.getOrElse { JSONObject() }
        // A "peers" value that is not an array also reads as null here and is replaced by an empty
        // array.
        if (state.optJSONArray("peers") == null) state.put("peers", JSONArray())
        return state
    }
}

/** 合并本地登记与 LAN 服务的 GET /lan/pairing/peers 应答：按 "id" 合并，服务端副本优先，保留本地会话。 */
fun mergeLanPeerLists(registry: JSONObject, server: JSONObject): JSONObject {
    var peers = JSONArray()
    registry.optJSONArray("peers")?.let { for (i in 0 until it.length()) peers = upsertById(peers, it.getJSONObject(i)) }
    // The local peers go in first and the server peers second, so a server copy replaces the local
    // one in place and new server peers are appended. For example, local [A1, B] and server [A2,
    // C] give [A2, B, C].
    server.optJSONArray("peers")?.let { for (i in 0 until it.length()) peers = upsertById(peers, it.getJSONObject(i)) }
    val merged = JSONObject().put("peers", peers)
    registry.optJSONObject("session")?.let { merged.put("session", it) }
    return merged
}

/** 本机的局域网（site-local）IPv4 地址；没有时为 null。 */
fun currentLanIpv4(): String? {
    // The first matching address is returned: that is, the first site-local IPv4 on the first
    // interface that is up and not loopback, in the order the system lists them.
    val interfaces = NetworkInterface.getNetworkInterfaces() ?: return null
    for (nic in interfaces) {
        if (!nic.isUp || nic.isLoopback) continue
        for (address in nic.inetAddresses) {
            if (address is Inet4Address && address.isSiteLocalAddress) return address.hostAddress
        }
    }
    return null
}

/** 以 [peer] 替换 [peers] 中同 id 的一项（位置不变），没有则追加。 */
private fun upsertById(peers: JSONArray, peer: JSONObject): JSONArray {
    // Peers without an id all read the same default from optString, so they replace one another.
    val id = peer.optString("id")
    val result = JSONArray()
    var replaced = false
    for (i in 0 until peers.length()) {
        val existing = peers.getJSONObject(i)
        // Only the first match is replaced; later entries with the same id stay as they are.
        if (!replaced && existing.optString("id") == id) {
            result.put(peer)
            replaced = true
        } else {
            result.put(existing)
        }
    }
    if (!replaced) result.put(peer)
    return result
}
