package com.meldavo.CM.music;

final class Audioplayer_1594652963_91eaa9f810$18
        implements Runnable {

        
    final Audioplayer_1594652963_91eaa9f810 this$0;
    final AudioItem itemPlayer;

    Audioplayer_1594652963_91eaa9f810$18(Audioplayer_1594652963_91eaa9f810 audioplayer, AudioItem audioitem) {
        this.this$0 = audioplayer;
        this.itemPlayer = audioitem;
    }

    
    @Override
	public final void run() {
        // Same end state as the null-trackInfo path of $17. Here, though, access$5500 is called
        // before the track fields are set, not after.
        this.this$0.removeDialog(3);
		Audioplayer_1594652963_91eaa9f810.access$5300(this.this$0);
		Audioplayer_1594652963_91eaa9f810.access$5500(this.this$0);

		this.this$0.trackTitle = itemPlayer.title;
		this.this$0.trackArtist = "";
		this.this$0.trackAlbum = "";
		this.this$0.trackGenre = "";
        this.this$0.trackComment = "";
		this.this$0.trackPath = itemPlayer.path;
		Audioplayer_1594652963_91eaa9f810.access$5100(this.this$0);
		this.this$0.trackInfoShown = true;
        this.this$0.showDialog(2);
    }
}
