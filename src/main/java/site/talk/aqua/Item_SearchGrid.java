/*
 * Holds one search grid cell's user SEQ and profile image path.
 */
package site.talk.aqua;

//GridView設定のListitemを変更しやすいようにしたもの
public class Item_SearchGrid {
	public String search_grid_seq;	// ユーザSEQ
	public String search_grid_image; // プロフ画像Path
}
