package site.talk.aqua;

/**
 * Implementers get the raw response bytes on success and nothing on failure.
 */
public interface HttpPostListener 
{
	/** Http Post正常終了時に呼び出される処理を記述します. */
	public void postCompletion(byte[] result);

	/** Http Post異常終了時に呼び出される処理を記述します. */
	public void postFialure();
}
