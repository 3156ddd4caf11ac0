/*
 * Mutable holder for a stream's title, artist, album, comment and item list, tied to its
 * RemoteTrackInfoTask. The strings start empty, not null.
 */
package com.dallanor.audiocache;

import java.util.ArrayList;
import java.util.List;

final class StreamInfo {
    StreamInfo(final RemoteTrackInfoTask owner) {
        this.owner = owner;
        items = new ArrayList();
        title = "";
        artist = "";
        album = "";
        comment = "";
    }

    final RemoteTrackInfoTask owner;
    String title;
    String artist;
    String album;
    String comment;
    List items;
}
