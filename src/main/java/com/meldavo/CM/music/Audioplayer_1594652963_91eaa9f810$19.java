package com.meldavo.CM.music;

import android.widget.Toast;

final class Audioplayer_1594652963_91eaa9f810$19
        implements Runnable {

        
    final Audioplayer_1594652963_91eaa9f810 this$0;

    Audioplayer_1594652963_91eaa9f810$19(Audioplayer_1594652963_91eaa9f810 audioplayer) {
        this.this$0 = audioplayer;
    }

    
    @Override
	public final void run() {
        // Dialog 3 is removed before the long toast is shown.
        this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
