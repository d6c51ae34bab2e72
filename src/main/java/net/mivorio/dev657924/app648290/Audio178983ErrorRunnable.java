package net.mivorio.dev657924.app648290;

import android.widget.Toast;

final class Audio178983ErrorRunnable implements Runnable {
    final Audio178983 val$this$0;

    Audio178983ErrorRunnable(Audio178983 audio178983) {
        this.val$this$0 = audio178983;
    }

    @Override
    public final void run() {
        this.val$this$0.removeDialog(3);
        Toast.makeText(this.val$this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
