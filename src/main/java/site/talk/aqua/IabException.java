/*
 * Carries an IabResult so callers get the response code with the message; the code-and-message
 * constructor builds that result itself.
 */
package site.talk.aqua;

//IAB処理の失敗(IabResultを持つ)
public class IabException extends Exception {
    IabResult mResult;

    public IabException(IabResult r) {
        super(r.getMessage());
        mResult = r;
    }
    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }
    public IabResult getResult() {
        return mResult;
    }
}
