/*
 * Downloads a list of resources in parallel on a thread pool, one ResourceTask per resource.
 * downloadAll submits every task, shuts the pool down and blocks until all tasks end or three
 * hours pass, then returns the tasks so the caller can read each success flag and exception. Each
 * successful download advances the shared SyncTask.ProgressTracker, so setListener must be called
 * before downloadAll. The first failed download flags every task as cancelled, so tasks not yet
 * started end with a CancelledException. Because the pool is shut down, an instance serves one
 * downloadAll call; later submits are rejected by the executor.
 */
package com.cylara.mobiaudit.sync;

import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Resource;
import com.cylara.mobiaudit.files.HttpRequest;
import com.cylara.mobiaudit.model.StorageFiles;
import com.cylara.mobiaudit.util.view.ProgressListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class ResourceDownloader {
	private static int processors = Runtime.getRuntime().availableProcessors();
	private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
	/**
	 * Core and maximum size are equal and at least 4, e.g. 8 threads on an 8-core device; the
	 * unbounded queue holds the rest, so the pool never grows past core size.
	 */
	ThreadPoolExecutor executor = new ThreadPoolExecutor(Math.max(4, processors), Math.max(4, processors), 1, TimeUnit.SECONDS, queue);

	/**
	 * Copy-on-write so cancelAll can iterate on a worker thread while downloadAll is still adding
	 * tasks.
	 */
	List<ResourceTask> tasks = new CopyOnWriteArrayList<ResourceTask>();
	private SyncTask.ProgressTracker listener;
	/**
	 * Byte-level progress is discarded; progress is reported only per finished file, through
	 * notifyFinished.
	 */
	ProgressListener progressListener = new ProgressListener() {
		@Override
		public void onProgress(long bytesRead, long contentLength) {
		}
	};

	private void cancelAll() {
		for(ResourceTask task : tasks) {
			task.cancel();
		}
	}

	/**
	 * Synchronized so concurrent workers call publishNext one at a time.
	 */
	private synchronized void notifyFinished() {
		listener.publishNext();
	}

	public List<ResourceTask> downloadAll(Profile profile, ArrayList<Resource> resources) throws InterruptedException {
		for(final Resource res : resources) {
			ResourceTask task = new ResourceTask(profile, res);
			tasks.add(task);

			executor.submit(task);
		}

		// shutdown still lets queued tasks run; the boolean from awaitTermination is ignored, so
		// after a three-hour timeout the tasks are returned whether or not they finished.
		executor.shutdown();
		executor.awaitTermination(3, TimeUnit.HOURS);

		return tasks;
	}

	public void setListener(SyncTask.ProgressTracker listener) {
		this.listener = listener;
	}

	class ResourceTask implements Runnable {
		private final Resource resource;
		private final Profile profile;
		private boolean success = false;
		private Exception error = null;
		/**
		 * Volatile because cancel is called from other workers' threads.
		 */
		private volatile boolean cancelled;

		public ResourceTask(Profile profile, Resource resource) {
			this.resource = resource;
			this.profile = profile;
		}

		public void cancel() {
			cancelled = true;
		}

		public Exception getException() {
			return error;
		}

		public Resource getResource() {
			return resource;
		}

		public boolean isSuccess() {
			return success;
		}

		@Override
		public void run() {
			// Cancellation is checked only before the download begins; a download already running
			// goes to its end.
			if (cancelled) {
				success = false;
				error = new CancelledException();
				return;
			}

			// The filename is set to the profile's storage path for this resource before the
			// download call.
			resource.setFilename(StorageFiles.resourcePath(profile, resource));
			if (SyncApi.downloadResource(profile, resource, progressListener)) {
				success = true;
				notifyFinished();
			} else {
				success = false;
				error = new Exception("ERROR_NO_CONNECTION", HttpRequest.NO_CONNECTION);
				// One failure flags every task, including finished ones and this one, but only
				// tasks that have not yet started are affected.
				cancelAll();
			}
		}

		public class CancelledException extends Exception {
		}
	}
}
