/*
 * Wraps one MediaStore audio row as a Parcelable value. The cursor constructor reads the columns
 * named in PROJECTION from the cursor's current row and tidies the artist and display name, and
 * the Parcel constructor rebuilds the object from what writeToParcel writes. The selection strings
 * and PROJECTION are meant for the query that produces that cursor. The album cover URI is never
 * read from the cursor and is only filled in later through setAlbumCoverUri.
 */
package com.renvozo.album2.provider;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

public class MusicInfo implements Parcelable {
	public static final String SELECTION_ALL_MUSIC = MediaStore.Audio.Media.IS_MUSIC + " != 0";

	/**
	 * Ends with " IN ", so the caller must append a parenthesised list of MIME types, such as
	 * ('audio/mpeg'), to form valid SQL.
	 */
	public static final String SELECTION_ALL_MUSIC_WITH_MIMETYPES_IN =
			MediaStore.Audio.Media.IS_MUSIC + " != 0"
			+ " AND " + MediaStore.Audio.Media.MIME_TYPE + " IN ";

	public static final String[] PROJECTION = {
			MediaStore.Audio.Media._ID,
			MediaStore.Audio.Media.ARTIST,
			MediaStore.Audio.Media.ALBUM,
			MediaStore.Audio.Media.TITLE,
			MediaStore.Audio.Media.DISPLAY_NAME,
			MediaStore.Audio.Media.DURATION,
			MediaStore.Audio.Media.ALBUM_ID,
			MediaStore.Audio.Media.DATA,
			MediaStore.Audio.Media.MIME_TYPE,
	};

	private long id;
	private String artist;
	private String album;
	private String title;
	private String displayName;
	private long durationMs;
	private long albumId;
	private String path;
	private String mimeType;
	private String albumCoverUri = null;

	private static final String UNKNOWN = "<unknown>";

	/**
	 * Reads the cursor's current row, so every column used here must be in the query's projection,
	 * or getColumnIndexOrThrow throws IllegalArgumentException.
	 */
	public MusicInfo(Cursor cursor) {
		id = cursor.getLong(cursor.getColumnIndexOrThrow(
				MediaStore.Audio.Media._ID));
		artist = cursor.getString(cursor.getColumnIndexOrThrow(
				MediaStore.Audio.Media.ARTIST));
		// Runs before the display name fallback, so a fallback name gets an empty artist rather
		// than the placeholder.
		if (UNKNOWN.equals(artist)) {
			artist = "";
		}
		album = cursor.getString(cursor.getColumnIndexOrThrow(
				MediaStore.Audio.Media.ALBUM));
		title = cursor.getString(cursor.getColumnIndexOrThrow(
				MediaStore.Audio.Media.TITLE));
		displayName = cursor.getString(cursor.getColumnIndexOrThrow(
				MediaStore.Audio.Media.DISPLAY_NAME));
		// A null or empty name falls back to artist, album and title, while a name such as
		// "song.mp3" loses its extension and becomes "song".
		if (displayName == null || displayName.length() == 0) {
			displayName = String.format("%s - %s -%s", artist, album, title);
		} else {
			displayName = removeSuffix(displayName);
		}
		durationMs = cursor.getLong(cursor.getColumnIndexOrThrow(
				MediaStore.Audio.Media.DURATION));
		albumId = cursor.getLong(cursor.getColumnIndexOrThrow(
				MediaStore.Audio.Media.ALBUM_ID));
		path = cursor.getString(cursor.getColumnIndexOrThrow(
				MediaStore.Audio.Media.DATA));
		mimeType = cursor.getString(cursor.getColumnIndexOrThrow(
				MediaStore.Audio.Media.MIME_TYPE));
	}

	/**
	 * 去掉文件扩展名
	 */
	private static final String removeSuffix(String text) {
		// 剪掉最后一个"."及之后的字符串
		if (text != null && text.length() > 0) {
			// lastIndexOf keeps the earlier dots, so "a.b.mp3" becomes "a.b" and ".mp3" becomes an
			// empty string.
			int i = text.lastIndexOf('.');
			if (i > -1) {
				text = text.substring(0, i);
			}
		}
		return text;
	}

	public String getAlbum() {
		return album;
	}

	public String getAlbumCoverUri() {
		return albumCoverUri;
	}

	public long getAlbumId() {
		return albumId;
	}

	public void setAlbumCoverUri(String albumCoverUri) {
		this.albumCoverUri = albumCoverUri;
	}

	public String getArtist() {
		return artist;
	}

	public String getDisplayName() {
		return displayName;
	}

	public long getDurationMs() {
		return durationMs;
	}

	public long getId() {
		return id;
	}

	public String getMimeType() {
		return mimeType;
	}

	public String getPath() {
		return path;
	}

	public String getTitle() {
		return title;
	}

	/* ------------------- Parcelable -------------------- */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(title);
		dest.writeString(displayName);
		dest.writeLong(durationMs);
		dest.writeLong(albumId);
		// Null is written as an empty string, so after a round trip through a Parcel,
		// getAlbumCoverUri returns "" rather than null.
		String uriStr = albumCoverUri == null ? "" : albumCoverUri;
		dest.writeString(uriStr);
		dest.writeString(path);
		dest.writeString(mimeType);
	}

	/**
	 * Must read the fields in exactly the order writeToParcel writes them; changing one side
	 * without the other shifts every later field.
	 */
	protected MusicInfo(Parcel in) {
		id = in.readLong();
		artist = in.readString();
		album = in.readString();
		title = in.readString();
		displayName = in.readString();
		durationMs = in.readLong();
		albumId = in.readLong();
		albumCoverUri = in.readString();
		path = in.readString();
		mimeType = in.readString();
	}

	public static final Parcelable.Creator<MusicInfo> CREATOR = new Parcelable.Creator<MusicInfo>() {
		@Override
		public MusicInfo createFromParcel(Parcel source) {
			return new MusicInfo(source);
		}

		@Override
		public MusicInfo[] newArray(int size) {
			return new MusicInfo[size];
		}
	};

}
