package com.meldavo.CM.music;

final class Audioplayer_1594652963_91eaa9f810$16 implements TrackInfoLookup.Callback {

	final Audioplayer_1594652963_91eaa9f810 this$0;
	/**
	 * The item the lookup was started for, passed on with the result.
	 */
	final AudioItem itemPlayer;

	Audioplayer_1594652963_91eaa9f810$16(Audioplayer_1594652963_91eaa9f810 audioplayer, AudioItem audioitem) {
		this.this$0 = audioplayer;
		this.itemPlayer = audioitem;
	}

	@Override
	public final void onResult(LookupResult result) {
		// The result is handed to the outer instance together with the item it belongs to.
		Audioplayer_1594652963_91eaa9f810.access$3300(this.this$0, itemPlayer, result);
	}

	@Override
    public final void onStatus(String s1, int i1) {
		// only the messages of codes -3 and -1 are kept
        if (i1 == -3 || i1 == -1) {
            this.this$0.statusMessage = s1;
        }
    }
}
