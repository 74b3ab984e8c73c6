/*
 * Describes a server, built from JSON, from explicit values, or left empty by the no-argument
 * constructor that the other constructors call first. A server counts as usable only once its key
 * is non-empty, and pingDescription sorts its ping into ServerPing levels.
 */
package vpn.privateme.models

import com.FrameWork.URLRequest.JSON
import org.json.JSONObject

class Server {
    var ip: String = ""
    var country: String = ""
    var name: String = ""
    var key: String = ""
    var ping: Int = 0

    fun canBeUsed(): Boolean = key.isNotEmpty()

    constructor()

    constructor(jsonObject: JSONObject) : this() {
        // The address is read from the JSON field path, not from a field named ip.
        this.ip = JSON.getStringfromJSON(jsonObject, "path")
        this.name = JSON.getStringfromJSON(jsonObject, "name")
        this.ping = JSON.getIntegerFromJSON(jsonObject, "ping")
        this.key = JSON.getStringfromJSON(jsonObject, "key")
        this.country = JSON.getStringfromJSON(jsonObject, "country")
    }

    constructor(ip: String, country: String, name: String, key: String) : this() {
        this.ip = ip
        this.country = country
        this.name = name
        this.key = key
    }

    fun pingDescription(): ServerPing {
        return when{
            ping < 100 -> ServerPing.PING_5
            ping < 200 -> ServerPing.PING_4
            ping < 300 -> ServerPing.PING_3
            ping < 400 -> ServerPing.PING_2
            // Pings of 400 and above, including 1000 or more, map to PING_1, and PING_NO is never
            // returned; for example, a ping of 250 gives PING_3.
            ping < 1000 -> ServerPing.PING_1
            else -> ServerPing.PING_1
        }
    }

    override fun toString(): String {
        var description = "{\n"
        description += "COUNTRY = $country,\n"
        description += "NAME = $name,\n"
        description += "}\n"
        return description
    }

    /**
     * Equality compares only ip and country, so name, key and ping are ignored.
     */
    override fun equals(other: Any?): Boolean {
        if (other is Server){
            return ip == other.ip && country == other.country
        }
        return false
    }
}
