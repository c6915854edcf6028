// Stand-in for react-native-video's video source (com.brentvatne.common.api.Source): the URI and request headers
// of what a player plays.
package com.brentvatne.common.api

import android.net.Uri

class Source(val uri: Uri?, val headers: Map<String, String>)
