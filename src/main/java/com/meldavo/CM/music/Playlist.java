package com.meldavo.CM.music;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * A playlist: its properties and its tracks. The tracks are held in arrays of the same length,
 * one entry a track; the arrays are never null, a playlist without tracks has empty ones.
 * Made by {@link PlaylistBuilder}, saved and loaded by {@link PlaylistStore}.
 */
final class Playlist {
	final String playlistId;
	final String name;
	final String description;
	final String creator;
	final String image;
	final String info;
	/** The tracks' file URLs. */
	final String[] files;
	final String[] titles;
	/** The tracks' own descriptions. */
	final String[] descriptions;
	/** The tracks' MIME types. */
	final String[] trackTypes;

	private Playlist(String playlistId, String name, String description, String creator,
			String image, String info, String[] files, String[] titles, String[] descriptions,
			String[] trackTypes) {
		this.playlistId = playlistId;
		this.name = name;
		this.description = description;
		this.creator = creator;
		this.image = image;
		this.info = info;
		this.files = files;
		this.titles = titles;
		this.descriptions = descriptions;
		this.trackTypes = trackTypes;
	}

	/** A new array of the given length: the given array's first entries, then empty strings. */
	private static String[] copy(String[] from, int length) {
		String[] ret = new String[length];
		Arrays.fill(ret, "");
		System.arraycopy(from, 0, ret, 0, Math.min(from.length, length));
		return ret;
	}

	/**
	 * Saves a playlist to, or reads one from, a file in the app's files folder. The file holds,
	 * written with a {@link DataOutputStream}: the time it was written, the playlist's
	 * properties, the number of tracks, then each track's file, title, description and type.
	 * Each string is a flag (false for null) followed, when not null, by its UTF form.
	 * <p>
	 * {@link #cancelState} may be set to CANCELLED from another thread: a read or write in
	 * progress stops at the next track.
	 */
	static final class PlaylistStore {
		enum CancelState { NONE, CANCELLED }

		/** Set to CANCELLED, from any thread, to stop a read or write. */
		public volatile CancelState cancelState = CancelState.NONE;
		/** When the file was written, in milliseconds since 1970; read by {@link #open}. */
		long timestamp;

		private Playlist playlist;
		private String filename;
		private volatile boolean reading;
		private volatile boolean writing;
		private volatile boolean failed;

		PlaylistStore() {
		}

		/** A store for writing the given playlist. */
		PlaylistStore(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the header of the named file: its timestamp and the playlist's properties.
		 * @throws java.io.FileNotFoundException if there is no such file
		 * @throws IOException if the file cannot be read, or is not a playlist file
		 */
		void open(Context context, String name) throws IOException {
			filename = name;
			read(context, false);
		}

		/** Reads the whole file named in {@link #open}; null when cancelled. */
		Playlist readPlaylist(Context context) throws IOException {
			return read(context, true);
		}

		/** Writes the playlist to the named file, stamped with the current time. */
		void write(Context context, String name) throws IOException {
			writing = true;
			boolean written = false;
			try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
					context.openFileOutput(name, Context.MODE_PRIVATE)))) {
				timestamp = System.currentTimeMillis();
				out.writeLong(timestamp);
				for (String value : new String[] {playlist.playlistId, playlist.name,
						playlist.description, playlist.creator, playlist.image, playlist.info}) {
					writeString(out, value);
				}
				String[][] tracks = {playlist.files, playlist.titles, playlist.descriptions,
						playlist.trackTypes};
				out.writeInt(playlist.files.length);
				for (int i = 0; i < playlist.files.length; i++) {
					if (isCancelled()) {
						throw new IOException("Cancelled writing " + name);
					}
					for (String[] track : tracks) {
						writeString(out, track[i]);
					}
				}
				written = true;
			} catch (IOException ex) {
				failed = !isCancelled();
				throw ex;
			} finally {
				writing = false;
				if (!written) {
					// No partly written file is left behind.
					context.deleteFile(name);
				}
			}
		}

		boolean isReading() {
			return reading;
		}

		boolean isWriting() {
			return writing;
		}

		boolean isCancelled() {
			return (cancelState == CancelState.CANCELLED);
		}

		/** True once a read or write has ended in an error. */
		boolean isFailed() {
			return failed;
		}

		/** Reads the header and, if asked, the tracks; null for the header alone or when cancelled. */
		private Playlist read(Context context, boolean withTracks) throws IOException {
			reading = true;
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(
					context.openFileInput(filename)))) {
				timestamp = in.readLong();
				String[] values = new String[6];
				for (int i = 0; i < values.length; i++) {
					values[i] = readString(in);
				}
				int count = in.readInt();
				// Each track takes at least 4 bytes, so a larger count comes from a corrupt file.
				if ((count < 0) || (count > in.available())) {
					throw new IOException("Not a playlist file: " + filename);
				}
				if (!withTracks) {
					return null;
				}
				String[][] tracks = new String[4][count];
				for (int i = 0; i < count; i++) {
					if (isCancelled()) {
						return null;
					}
					for (String[] track : tracks) {
						track[i] = readString(in);
					}
				}
				return new Playlist(values[0], values[1], values[2], values[3], values[4],
						values[5], tracks[0], tracks[1], tracks[2], tracks[3]);
			} catch (IOException ex) {
				failed = true;
				throw ex;
			} finally {
				reading = false;
			}
		}

		private static void writeString(DataOutputStream out, String value) throws IOException {
			out.writeBoolean(value != null);
			if (value != null) {
				out.writeUTF(value);
			}
		}

		private static String readString(DataInputStream in) throws IOException {
			return (in.readBoolean() ? in.readUTF() : null);
		}
	}

	/**
	 * Makes a playlist. The tracks may be set through {@link #files}, {@link #titles} and
	 * {@link #trackTypes}, and appended with {@link #addTracks}; the builder copies the arrays
	 * it is given and never writes into them. {@link #cancel}, from any thread, stops it at the
	 * next track.
	 */
	static final class PlaylistBuilder {
		String description;
		String creator;
		String image;
		String info;
		String[] files = new String[0];
		String[] titles = new String[0];
		String[] trackTypes = new String[0];

		private final String playlistId;
		private final String name;
		/** The tracks' descriptions; empty for tracks that were set through {@link #files}. */
		private String[] descriptions = new String[0];
		private volatile boolean running;
		private volatile boolean done;
		private volatile boolean cancelled;

		PlaylistBuilder(String playlistId, String name) {
			this.playlistId = playlistId;
			this.name = name;
		}

		/**
		 * Appends tracks: one a file, with the title, description and type at the same index.
		 * Nothing is appended if cancelled meanwhile.
		 */
		PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
				String[] types) {
			running = true;
			int start = this.files.length;
			int count = start + files.length;
			String[][] tracks = {copy(this.files, count), copy(this.titles, count),
					copy(this.descriptions, count), copy(this.trackTypes, count)};
			for (int i = 0; i < files.length; i++) {
				if (cancelled) {
					running = false;
					return this;
				}
				tracks[0][start + i] = files[i];
				tracks[1][start + i] = titles[i];
				tracks[2][start + i] = descriptions[i];
				tracks[3][start + i] = types[i];
			}
			this.files = tracks[0];
			this.titles = tracks[1];
			this.descriptions = tracks[2];
			this.trackTypes = tracks[3];
			running = false;
			return this;
		}

		/** The playlist, with its own copies of the track arrays; null when cancelled. */
		Playlist build() {
			running = true;
			Playlist ret = null;
			if (!cancelled) {
				int count = files.length;
				ret = new Playlist(playlistId, name, description, creator, image, info,
						copy(files, count), copy(titles, count), copy(descriptions, count),
						copy(trackTypes, count));
			}
			running = false;
			done = true;
			return ret;
		}

		void cancel() {
			cancelled = true;
		}

		boolean isCancelled() {
			return cancelled;
		}

		/** True while adding tracks or building. */
		boolean isRunning() {
			return running;
		}

		/** True from creation until built or cancelled, except while running. */
		boolean isWaiting() {
			return (!running && !done && !cancelled);
		}
	}
}
