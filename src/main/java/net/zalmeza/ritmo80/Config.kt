/*
 * Holds fixed app settings as compile-time constants in a companion object, read as Config.name
 * without creating an instance.
 */
package net.zalmeza.ritmo80

/**
 * Configuration settings
 */
class Config {

    companion object {
        const val baseURL = "https://ios.streamhost.example/station_v3/"
        const val apiStartup = "startup.php"
        const val apiAutoradio = "androidauto.json"
        const val apiDefaultMainScreen = "default_main_screen.json"
        const val stationID = "1"
        const val isMainScreenImageHidden = false
        const val mainScreenBgAlpha = 0.5
    }
}
