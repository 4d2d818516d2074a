// Stand-in for the youtube-jextractor library's video data: only the stream urls.
package com.github.kotvertolet.youtubejextractor.models.youtube.videoData

class YoutubeVideoData(val streamingData: StreamingData)

class StreamingData(val adaptiveVideoStreams: List<AdaptiveVideoStream>)

class AdaptiveVideoStream(val url: String)
