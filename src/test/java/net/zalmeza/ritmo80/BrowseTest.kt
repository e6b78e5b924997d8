package net.zalmeza.ritmo80

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BrowseTest {
    private val server = StationServer()

    @After
    fun tearDown() = server.close()

    @Test
    fun rootAdvertisesSearchAndListsStationsAndPodcasts() {
        val browser = Browser(createService())
        assertEquals("/", browser.root)
        assertTrue(browser.extras!!.getBoolean("android.media.browse.SEARCH_SUPPORTED"))
        assertEquals(listOf("__STATIONS__", "__PODCASTS__"), browser.load("/").map { it.mediaId })
    }
}
