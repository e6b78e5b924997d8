package net.zalmeza.ritmo80.model

import org.json.JSONObject

/**
 * The startup answer: the radio's menu, its own station and the song-on-air refresh interval in
 * seconds.
 */
class Radio(json: JSONObject) {
    val menu = Menu(json.getJSONObject("menu"))
    val station = Station(json.getJSONObject("station"))
    /**
     * 0 when the key is missing.
     */
    val songAirRefresh = json.optInt("songAirRefresh")
}

class Menu(json: JSONObject) {
    /**
     * Every item must be an object.
     */
    val items = json.getJSONArray("items").map(::MenuItem)
}

class MenuItem(json: JSONObject) {
    /**
     * An unknown name makes valueOf throw, failing the whole startup request.
     */
    val menuType = MenuType.valueOf(json.getString("menuType"))
    /**
     * Empty when missing.
     */
    val apiURL: String = json.optString("apiURL")
}

enum class MenuType {
    ALTERNATIVE,
    PODCAST
}
