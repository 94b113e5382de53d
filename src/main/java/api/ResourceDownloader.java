package api;

import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Resource;
import com.cylara.mobiaudit.model.SurveyFileStore;

import java.util.ArrayList;
import java.util.List;

import util.HttpRequest;

/**
 * Downloads the file resources that are new on the server, one after another. Once the sync is
 * cancelled (its thread interrupted) the rest are reported as cancelled.
 */
public class ResourceDownloader {
	private SyncTask.ProgressCounter counter;

	public void setCounter(SyncTask.ProgressCounter counter) {
		this.counter = counter;
	}

	public Iterable<DownloadResult> downloadAll(Profile profile, ArrayList<Resource> resources) {
		List<DownloadResult> results = new ArrayList<>();
		for (Resource resource : resources) {
			if (Thread.currentThread().isInterrupted()) {
				results.add(new DownloadResult(resource, new DownloadResult.CancelledDownload()));
				continue;
			}
			if (counter != null) {
				counter.step();
			}
			resource.setFilename(SurveyFileStore.buildResourceFilename(profile, resource));
			boolean ok = MobiAuditApi.downloadResource(profile, resource, null);
			results.add(new DownloadResult(resource, ok ? null : new Exception("ERROR_NO_CONNECTION " + resource.getOriginalFilename(), HttpRequest.DEFAULT_CAUSE)));
		}
		return results;
	}

	public static class DownloadResult {
		private final Resource resource;
		private final Throwable error;

		DownloadResult(Resource resource, Throwable error) {
			this.resource = resource;
			this.error = error;
		}

		public boolean isSuccess() {
			return error == null;
		}

		public Resource getResource() {
			return resource;
		}

		public Throwable getError() {
			return error;
		}

		public static class CancelledDownload extends Exception {
		}
	}
}
