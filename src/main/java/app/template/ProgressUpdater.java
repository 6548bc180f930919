package app.template;

import com.brisatix.backgroundchanger.R;

public class ProgressUpdater implements Runnable {
    public final long bytesRead;
    public final int total, index;
    public final TemplateDownloader downloader;

    public ProgressUpdater(TemplateDownloader downloader, long bytesRead, int total, int index) {
        this.downloader = downloader;
        this.bytesRead = bytesRead;
        this.total = total;
        this.index = index;
    }

    @Override
    public void run() {
        // Percent of the current file: 1024 of 4096 bytes gives 25. A content length of zero
        // or an unknown one (-1) leaves the bar as it is.
        if (total > 0)
            downloader.host.updateProgress((int) (bytesRead * 100 / total));
        // index is zero-based, so the label shows index + 1 of the pack's item count.
        downloader.host.statusText.setText(downloader.host.getString(R.string.downloading).concat((index + 1) + " /" + downloader.pack.items.size()));
    }
}
