/*
 * Checks the media-browser tree that RadioPlayerService exposes, against the stub station server.
 * Each test starts its own server and connects a Browser to a fresh service, and the server closes
 * after each test. Tests load "/" before listing stations or podcasts, because the startup answer
 * is fetched on that load.
 */
package net.zalmeza.ritmo80

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BrowseTest {
    /**
     * Declared before browser so it points API.baseURL at itself before the service makes any
     * request.
     */
    private val server = StationServer()
    private val browser = Browser(createService())

    @After
    fun tearDown() = server.close()

    private fun ids(parentId: String) = browser.load(parentId).map { it.mediaId }

    @Test
    fun rootAdvertisesSearchAndListsStationsAndPodcasts() {
        assertEquals("/", browser.root)
        assertTrue(browser.extras!!.getBoolean("android.media.browse.SEARCH_SUPPORTED"))
        assertEquals(listOf("__STATIONS__", "__PODCASTS__"), ids("/"))
    }

    @Test
    fun rootWithoutPodcastMenuEntryListsStationsAlone() {
        // Renaming the PODCAST menu type to ALTERNATIVE leaves the startup answer without a
        // podcast menu entry.
        server.answers["startup.php"] = server.text("startup.php").replace("\"PODCAST\"", "\"ALTERNATIVE\"")
        assertEquals(listOf("__STATIONS__"), ids("/"))
    }

    @Test
    fun stationsLeaveTvOut() {
        ids("/")
        // Only ids 1, 2 and 4 come back; going by the test's name, the stubs' TV station is the
        // one left out.
        assertEquals(listOf("1", "2", "4"), ids("__STATIONS__"))
    }

    @Test
    fun podcastsAndTheirEpisodes() {
        ids("/")
        assertEquals(listOf("__PODCASTS_DETAILS__10", "__PODCASTS_DETAILS__11"), ids("__PODCASTS__"))
        val episodes = browser.load("__PODCASTS_DETAILS__10")
        assertEquals(listOf("__PODCASTS_DETAILS__101", "__PODCASTS_DETAILS__102"), episodes.map { it.mediaId })
        assertEquals("Synth Pop Origins", episodes[0].description.title)
        assertTrue(episodes.all { it.isPlayable })
    }

    @Test
    fun failedLoadAnswersEmptyAndTheNextLoadsAgain() {
        // A 500 on startup gives an empty list. Once the failure is cleared, the same id loads in
        // full, so a failed load is not kept.
        server.failures["startup.php"] = 500
        assertEquals(listOf<String>(), ids("/"))
        server.failures.clear()
        assertEquals(listOf("__STATIONS__", "__PODCASTS__"), ids("/"))

        server.failures["podcast11.json"] = 404
        ids("__PODCASTS__")
        assertEquals(listOf<String>(), ids("__PODCASTS_DETAILS__11"))
        server.failures.clear()
        assertEquals(listOf("__PODCASTS_DETAILS__111"), ids("__PODCASTS_DETAILS__11"))
    }
}
