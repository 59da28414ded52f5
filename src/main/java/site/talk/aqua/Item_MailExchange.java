package site.talk.aqua;

//GridView設定のListitemを変更しやすいようにしたもの
public class Item_MailExchange {
	public String mail_image;		// プロフ画像Path
	public String mail_seq;			// メールSEQ
	public String mail_name;		// ユーザ名
	public String mail_body;		// メール本文
	public String mail_photo;		// 写真URL
	public String mail_type;		// メール種別
	public String mail_date;		// 登録日時
	/**
	 * Boxed Integers, so unset photo sizes and screen width stay null instead of 0.
	 */
	public Integer mail_photo_w;	// 写真width
	public Integer mail_photo_y;	// 写真height
	public Integer screen_w;		// スクリーン幅
}
