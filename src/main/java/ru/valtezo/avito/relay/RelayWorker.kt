package ru.valtezo.avito.relay

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * Handles one queued record per run, then re-enqueues itself so the queue drains one row at a
 * time.
 */
class RelayWorker(context: Context, parameters: WorkerParameters) : Worker(context, parameters) {
    override fun doWork(): Result {
        // A corrupt or unavailable keystore must not crash the background job.
        val config = runCatching { SecureConfigStore(applicationContext).load() }.getOrNull()
            ?: return Result.failure()
        val queue = RelayQueue(applicationContext)
        // An empty queue ends the chain without scheduling another run.
        val record = queue.nextPending() ?: return Result.success()
        // Rows queued under another channel are dropped rather than sent.
        if (record.channelId != config.channelId) {
            queue.delete(record.id)
            // Re-enqueue so the next pending row is handled.
            schedule(applicationContext)
            return Result.success()
        }
        // Rows whose preview consent no longer matches are downgraded without reading the ciphertext.
        if (!queue.previewMatches(record, config)) {
            queue.downgrade(record.id)
            schedule(applicationContext)
            return Result.success()
        }
        val conversationPreview = if (record.contentMode == "preview") {
            // A preview that cannot be decrypted is downgraded instead of being sent.
            val decrypted = runCatching { queue.decryptPreview(record) }
            if (decrypted.isFailure) {
                queue.downgrade(record.id)
                schedule(applicationContext)
                return Result.success()
            }
            decrypted.getOrNull()
        } else null
        val response = try {
            RelayApi.sendEvent(config, record, conversationPreview)
        } catch (_: Exception) {
            // The delay is computed from the attempt count before the increment, so the first
            // failure uses retryDelayMillis(0).
            queue.retry(
                record.id,
                record.attempts + 1,
                System.currentTimeMillis() + RelayRetryPolicy.retryDelayMillis(record.attempts),
            )
            return Result.retry()
        }
        return when (RelayRetryPolicy.forHttp(response.status, response.code)) {
            QueueDecision.DELETE -> {
                queue.delete(record.id)
                schedule(applicationContext)
                Result.success()
            }
            QueueDecision.RETRY -> {
                queue.retry(
                    record.id,
                    record.attempts + 1,
                    System.currentTimeMillis() + RelayRetryPolicy.retryDelayMillis(record.attempts),
                )
                Result.retry()
            }
            // Dead-lettered rows are removed without rescheduling, so any remaining rows wait for
            // the next schedule call.
            QueueDecision.DEAD_LETTER -> {
                queue.delete(record.id)
                Result.failure()
            }
            else -> Result.failure()
        }
    }

    companion object {
        fun schedule(context: Context) {
            val request = OneTimeWorkRequest.Builder(RelayWorker::class.java)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
                .build()
            // Appending runs after the queued or running drain, so repeated calls never stack
            // parallel workers, and a worker's own call to re-enqueue is not dropped while it runs.
            WorkManager.getInstance(context).enqueueUniqueWork("valtezo-relay-drain", ExistingWorkPolicy.APPEND_OR_REPLACE, request)
        }
    }
}
