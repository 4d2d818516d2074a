// Stand-in for the youtube-jextractor library's network error.
package com.github.kotvertolet.youtubejextractor.exception

class YoutubeRequestException(message: String) : Exception(message)
