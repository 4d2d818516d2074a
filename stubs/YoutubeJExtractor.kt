// Stand-in for the youtube-jextractor library: only what HomeActivity calls.
package com.github.kotvertolet.youtubejextractor

import com.github.kotvertolet.youtubejextractor.exception.YoutubeRequestException
import com.github.kotvertolet.youtubejextractor.models.youtube.videoData.*
import org.json.JSONObject
import java.io.IOException
import java.net.URL

/**
 * In this stub, extraction only scrapes the watch page's player response and keeps each adaptive
 * format's plain url field, giving an empty string where a format has none.
 */
interface JExtractorCallback {
    fun onSuccess(videoData: YoutubeVideoData)
    fun onNetworkException(e: YoutubeRequestException)
    fun onError(exception: Exception)
}

class YoutubeJExtractor {
    // Reads the video's watch page on a background thread and hands back its adaptive streams.
    fun extract(videoId: String, callback: JExtractorCallback) = Thread {
        val streams = try {
            val page = URL("https://www.youtube.com/watch?v=$videoId").readText()
            val response = page.substringAfter("ytInitialPlayerResponse = ").substringBefore(";</script>")
            val formats = JSONObject(response).getJSONObject("streamingData").getJSONArray("adaptiveFormats")
            (0 until formats.length()).map { AdaptiveVideoStream(formats.getJSONObject(it).optString("url")) }
        } catch (e: IOException) {
            return@Thread callback.onNetworkException(YoutubeRequestException(e.toString()))
        } catch (e: Exception) {
            return@Thread callback.onError(e)
        }
        callback.onSuccess(YoutubeVideoData(StreamingData(streams)))
    }.start()
}
