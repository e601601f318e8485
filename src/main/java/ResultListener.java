/**
 * Callback that receives a result code together with a typed value.
 */
public abstract interface ResultListener
{
  public abstract void onResultReceived(final int code, final TypedValue value);
}
