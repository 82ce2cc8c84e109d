/*
 * Keeps home-screen weather widgets fresh through JobScheduler while any widget exists. schedule
 * registers a persisted periodic job and, on request, a one-off immediate job. onStartJob hands
 * each run to a two-thread pool, which fetches current conditions and, when needed, the daily
 * forecast, then records any error and a feedback outcome. The running map, keyed by job id, is
 * shared by the worker and onStopJob, and whichever removes the entry first reports the ticket's
 * outcome, so each ticket is finished once.
 */
package io.evvero.reborn;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import java.time.Instant;
import java.time.ZoneId;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

public class WidgetUpdateService extends JobService {
    private static final int PERIODIC = 39001;
    private static final int IMMEDIATE = 39002;
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final ConcurrentHashMap<Integer, RunningJob> running = new ConcurrentHashMap<>();

    /**
     * Returns false when there is no scheduler or no widget (cancelling both jobs), true once the
     * periodic job exists and no immediate run was asked for, and otherwise whether the immediate
     * job was accepted.
     */
    static boolean schedule(Context context, boolean immediate) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) {
            return false;
        }
        if (EvveRoWidget.widgetCount(context) == 0) {
            scheduler.cancel(PERIODIC);
            scheduler.cancel(IMMEDIATE);
            return false;
        }
        ComponentName service = new ComponentName(context, WidgetUpdateService.class);
        // The periodic job is built only when none is pending, so repeated calls do not restart
        // its 30-minute period with its 10-minute flex window.
        if (scheduler.getPendingJob(PERIODIC) == null) {
            scheduler.schedule(
                    new JobInfo.Builder(PERIODIC, service)
                            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                            .setPeriodic(30 * 60_000L, 10 * 60_000L)
                            .setPersisted(true)
                            .build());
        }
        if (!immediate) {
            return true;
        }
        // The override deadline lets the immediate run start at most 5 seconds after scheduling,
        // even if its network requirement is not yet met.
        return scheduler.schedule(
                new JobInfo.Builder(IMMEDIATE, service)
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setMinimumLatency(0L)
                        .setOverrideDeadline(5_000L)
                        .build()) == JobScheduler.RESULT_SUCCESS;
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // With no widgets left, schedule cancels both jobs, and returning false tells the
        // scheduler no work continues.
        if (EvveRoWidget.widgetCount(this) == 0) {
            schedule(this, false);
            return false;
        }
        RunningJob job = new RunningJob();
        job.city = WidgetPreferences.city(this);
        // A nonzero ticket means refresh feedback has started, so widgets are redrawn to show it,
        // and the same test is passed to the current-conditions request.
        job.ticket = WidgetRefreshFeedback.begin(this, job.city);
        if (job.ticket != 0L) {
            EvveRoWidget.updateAll(this);
        }
        // The entry is stored before submit, so the worker's conditional remove always finds it
        // unless onStopJob took it first.
        running.put(params.getJobId(), job);
        job.future = executor.submit(() -> {
            JSONObject city = job.city;
            String outcome = "success";
            try {
                QWeatherClient client = QWeatherClient.get(this);
                client.request("current", "", city.optDouble("lat"), city.optDouble("lon"),
                        job.ticket != 0L);
                WidgetPreferences.error(this, city, "");
                ZoneId zone = SolarTheme.zone(city.optString("tz", "Asia/Shanghai"));
                QWeatherClient.CachedWeather cached = client.cached(
                        "daily", "", city.optDouble("lat"), city.optDouble("lon"));
                // The daily forecast is refetched only when dailyNeeded says so, judged from the
                // cached fetch time (0 when nothing is cached) and the days the cache covers.
                if (SolarTheme.dailyNeeded(Instant.now(), zone,
                        cached == null ? 0L : cached.fetchedAt, WidgetCardData.days(cached, zone))) {
                    try {
                        client.request("daily", "", city.optDouble("lat"), city.optDouble("lon"));
                    } catch (Exception ignored) {
                        // A failed daily forecast does not fail the refresh; current conditions are already updated.
                    }
                }
            } catch (QWeatherClient.WeatherException e) {
                // Each failure path records an error on the city and reports "failed" when the
                // device is online, otherwise "offline".
                WidgetPreferences.error(this, city, e.getMessage());
                outcome = WidgetRefreshFeedback.online(this) ? "failed" : "offline";
            } catch (Exception e) {
                WidgetPreferences.error(this, city, "网络连接失败");
                outcome = WidgetRefreshFeedback.online(this) ? "failed" : "offline";
            }
            // Only the path whose remove takes the entry finishes the ticket: a job stopped by
            // onStopJob has already been finished and removed there, so finishing again here
            // would report a second outcome for the same ticket.
            if (!running.remove(params.getJobId(), job) || job.stopped
                    || Thread.currentThread().isInterrupted()) {
                // This also skips reporting when onDestroy marked the job stopped or the future
                // was cancelled, so jobFinished is never called after a stop.
                return;
            }
            WidgetRefreshFeedback.finish(this, city, job.ticket, outcome);
            EvveRoWidget.updateAll(this);
            // false means this run needs no retry; the periodic job repeats on its own.
            jobFinished(params, false);
        });
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // This remove and the worker's conditional remove race for the entry, and only the one
        // that takes it finishes the ticket.
        RunningJob job = running.remove(params.getJobId());
        if (job != null) {
            job.stopped = true;
            // The future can still be null if the stop arrives before submit returns; cancel(true)
            // interrupts a running worker.
            if (job.future != null) {
                job.future.cancel(true);
            }
            WidgetRefreshFeedback.finish(this, job.city, job.ticket,
                    WidgetRefreshFeedback.online(this) ? "retry" : "offline");
            EvveRoWidget.updateAll(this);
        }
        // Returning true asks the scheduler to retry the stopped job, but only while widgets
        // remain.
        return EvveRoWidget.widgetCount(this) > 0;
    }

    @Override
    public void onDestroy() {
        for (RunningJob job : running.values()) {
            // Flags are set before shutdownNow interrupts the workers, so a worker reaching its
            // final check returns without reporting.
            job.stopped = true;
        }
        executor.shutdownNow();
        super.onDestroy();
    }

    private static final class RunningJob {
        JSONObject city;
        long ticket;
        /**
         * volatile because it is written on the service's thread and read on a pool thread.
         */
        volatile boolean stopped;
        Future<?> future;
    }
}
