/*
 * AsyncTask that reads tags from an AssetFileDescriptor with MediaMetadataRetriever off the UI
 * thread. It passes the resulting TrackMetadata to a MetadataCallback on the UI thread. Any
 * failure gives TrackMetadata.empty() instead of null, and cancellation drops the callback.
 */
package com.dallanor.audiocache;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

public final class MetadataTask extends AsyncTask<AssetFileDescriptor, Void, TrackMetadata> implements TrackInfoTask {
    private static TrackMetadata extractMetadata(final AssetFileDescriptor... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        // Only the first descriptor is read; a null one goes straight to the empty result.
        if (params[0] != null) {
            try {
                AssetFileDescriptor fd = params[0];
                // The offset and length limit reading to the asset's slice, which matters when the
                // asset lies inside a larger file such as the APK.
                retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // Artist falls back to album artist when no artist tag exists, so a file tagged
                // only with album artist "X" reports "X". The other fields are passed through and
                // can be null when their tag is missing.
                return (new MetadataBuilder()).setTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                        .setArtist(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ? retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                        .setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                        .setYear(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                        .setDuration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                        .setGenre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE)).build();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                // The finally block frees the native retriever on every path, including the
                // successful return. release is declared to throw IOException, hence the catch.
                try { retriever.release(); } catch (java.io.IOException e) { e.printStackTrace(); }
            }
        }

        return TrackMetadata.empty();
    }

    public MetadataTask(final MetadataCallback listener) {
        this.listener = listener;
    }

    @Override
    protected final TrackMetadata doInBackground(final AssetFileDescriptor... params) {
        return extractMetadata(params);
    }

    @Override
    protected final void onCancelled() {
        // Clearing the listener, together with the isCancelled check in onPostExecute, means a
        // cancelled task never reaches the callback.
        listener = null;
    }


    @Override
    protected final void onPostExecute(final TrackMetadata m) {
        if (!isCancelled() && listener != null) {
            listener.onMetadata(m);
        }
    }

    private MetadataCallback listener;
}
