/*
 * Holds one boolean flag, false until setFinishFlg changes it.
 */
package site.talk.aqua;

public class FinishFlg {
	private boolean finishflg;
	
	public boolean getFinishFlg(){
		return this.finishflg;
	}
	
	public void setFinishFlg(boolean flg){
		this.finishflg = flg;
	}
}
