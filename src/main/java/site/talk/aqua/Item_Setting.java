/*
 * Holds one settings list row's SEQ, text, push type and switch state as strings.
 */
package site.talk.aqua;

//GridView設定のListitemを変更しやすいようにしたもの
public class Item_Setting {
	public String setting_list_seq; 	// 設定SEQ
	public String setting_list_string; 	// 文字列
	public String setting_list_type; 	// プッシュ種別（プッシュ通知、ユーザ足跡）
	public String setting_list_icon; 	// スイッチLON／OFF
}
