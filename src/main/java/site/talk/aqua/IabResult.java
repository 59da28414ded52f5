/*
 * Wraps an in-app billing response code with a message, and only response 0 counts as success. A
 * null or blank message is replaced by IabHelper's description of the code; any other message gets
 * that description appended in parentheses.
 */
package site.talk.aqua;

//IAB処理の結果を提供します。
public class IabResult {
    int mResponse;
    String mMessage;
  
    public IabResult(int response, String message) {
        mResponse = response;
        if (message == null || message.trim().length() == 0) {
        	mMessage = IabHelper.getResponseDesc(response);
        }else {
        	mMessage = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
        }
    }
    public int getResponse() {
    	return mResponse;
    }
    public String getMessage() {
    	return mMessage;
    }
    public boolean isSuccess() {
    	return mResponse == 0;
    }
    public boolean isFailure() {
    	return !isSuccess();
    }
    public String toString() {
    	return "IabResult: " + getMessage();
    }
}
