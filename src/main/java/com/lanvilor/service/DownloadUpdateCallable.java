/*
 * Runs one update pass over DownloadQueueService by calling its steps in a fixed order:
 * synchronizing and cancellations, then failed, completed and running downloads, then pending ones
 * and directory status. An SQLException from any step stops the rest of the pass and is rethrown
 * unchecked.
 */
package com.lanvilor.service;

import java.sql.SQLException;
import java.util.concurrent.Callable;

class DownloadUpdateCallable implements Callable<Void> {

    final DownloadQueueService.UpdateThread updateThread;

    DownloadUpdateCallable(DownloadQueueService.UpdateThread updateThread) {
        this.updateThread = updateThread;
    }

    @Override
    public Void call() {
        try {
            updateThread.downloadQueueService.synchronizeDownloads();
            updateThread.downloadQueueService.processCanceledDownloads();
            updateThread.downloadQueueService.handleFailedDownloads();
            updateThread.downloadQueueService.handleCompletedDownloads();
            // The value returned here feeds the low-priority step, so running downloads have to be
            // handled before pending ones.
            int startPriority = updateThread.downloadQueueService.handleRunningDownloads();
            updateThread.downloadQueueService.processHighPriorityPendingDownloads();
            updateThread.downloadQueueService.processLowPriorityPendingDownloads(startPriority);
            updateThread.downloadQueueService.updateDirsDownloadStatus();

            return null;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
