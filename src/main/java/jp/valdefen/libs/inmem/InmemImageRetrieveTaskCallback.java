/*
 * Receives a finished retrieve task, success or failure, as itself.
 */
package jp.valdefen.libs.inmem;

public interface InmemImageRetrieveTaskCallback
{
	void onImageRetrieveSuccess(InmemImageRetrieveTask task);
	void onImageRetrieveFailed(InmemImageRetrieveTask task);
}
