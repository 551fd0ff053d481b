/*
 * Completion callback for a FileDeleteTask: on failure it asks the service to broadcast an error
 * that uses the path as both key and message argument; success is silent.
 */
package turtle.zouk.onlinemusic.in;

final class PathDeleteCallback implements FileDeleteTask.DeleteCallback
{
	private final AudioCacheService service;
	private final String path;

	PathDeleteCallback(AudioCacheService service, String path)
	{
		this.service = service;
		this.path = path;
	}

	@Override
	public final void onDeleteFinished(boolean result)
	{
		if (!result)
		{
			service.broadcastErrorMessage(path, service.getString(R.string.unable_to_delete_file, path));
		}
	}
}
