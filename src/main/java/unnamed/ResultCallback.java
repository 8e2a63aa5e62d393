package unnamed;

/**
 * Receives the payload of a history download
 */
public interface ResultCallback
{
    void onResult(String payload);
}
