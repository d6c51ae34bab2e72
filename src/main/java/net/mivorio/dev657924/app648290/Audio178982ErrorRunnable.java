package net.mivorio.dev657924.app648290;

import android.widget.Toast;

final class Audio178982ErrorRunnable implements Runnable {
    final Audio178982 val$this$0;

    Audio178982ErrorRunnable(Audio178982 audio178982) {
        this.val$this$0 = audio178982;
    }

    @Override
    public final void run() {
        this.val$this$0.removeDialog(3);
        Toast.makeText(this.val$this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
