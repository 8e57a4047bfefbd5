package garriRel.ContentCenter.Listeners;

/**
 * Common type of the callbacks a ContentRequest hands its parsed content to. ContentCenter casts it
 * to the callback of the request's MIME.
 */
public interface ContentRequestCallback {
}
