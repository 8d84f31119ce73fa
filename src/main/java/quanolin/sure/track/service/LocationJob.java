package quanolin.sure.track.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

import quanolin.sure.app.Sure;

/**
 * The job-scheduler form of the tracker wake-up (used when Sure.isJobSchedulerUsed()): it starts
 * LocationService, which takes the fix.
 */
public class LocationJob extends JobService {

	@Override
	public boolean onStartJob(JobParameters params) {
		Intent intent = new Intent(this, LocationService.class).putExtra("manual", true);
		if (Sure.isOreoOrLater())
			startForegroundService(intent);
		else
			startService(intent);
		return false;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		return false;
	}
}
