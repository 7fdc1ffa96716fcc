package com.meldavo.CM.music;

final class Audioplayer_1594652963_91eaa9f810$17 implements TrackInfoCallback {

		final Audioplayer_1594652963_91eaa9f810 this$0;
		final AudioItem itemPlayer;

		Audioplayer_1594652963_91eaa9f810$17(Audioplayer_1594652963_91eaa9f810 audioplayer, AudioItem audioitem) {
			this.this$0 = audioplayer;
			this.itemPlayer = audioitem;
		}
	
    @Override
	public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
		Audioplayer_1594652963_91eaa9f810.access$5300(this.this$0);
        // Title and path always come from the item, not from trackInfo.
        this.this$0.trackTitle = itemPlayer.title;

		if (trackInfo != null) {
			this.this$0.trackArtist = trackInfo.artist;
			this.this$0.trackAlbum = trackInfo.album;
			this.this$0.trackGenre = trackInfo.genre;
		}
		else {
			// Fields are cleared on a null result so values of an earlier track are not shown.
			this.this$0.trackArtist = "";
			this.this$0.trackAlbum = "";
			this.this$0.trackGenre = "";
		}
	
        this.this$0.trackComment = "";
		this.this$0.trackPath = itemPlayer.path;
		Audioplayer_1594652963_91eaa9f810.access$5100(this.this$0);
		// The flag is set before dialog 2 is shown. Dialog 3 was removed first.
		this.this$0.trackInfoShown = true;
		Audioplayer_1594652963_91eaa9f810.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
